/*
 * Checks that a TransformationTemplate applies each kind of transformation function to the key it
 * is registered for, reading from one JSONMessage and writing into a fresh one, and that a broken
 * message pattern is left as it is.
 */
package com.zoho.logs.common.format.transformations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zoho.logs.common.format.message.JSONMessage;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.TimeZone;

import org.junit.Test;

@SuppressWarnings("unchecked")
public class TransformationTemplateTest {

	private static TransformationTemplate template() {
		// secret is left out of the output altogether.
		TransformationTemplate template = TransformationTemplate.getNewTransformationTemplate().excludeKey("secret");
		template.addTransformationFunction(TransformationFunction.RemoveTransformationFunction.getNewTransformationFunction(v -> v), "debug");
		// level is renamed to severity with its value unchanged.
		template.addTransformationFunction(TransformationFunction.RenameTransofrmationFunction.getNewTransformationFunction("severity"), "level");
		template.addTransformationFunction(TransformationFunction.AdditionTransformationFunction.getNewTransformationFunction(v -> "web"), "service");
		template.addTransformationFunction(TransformationFunction.ReplacingTransformationFunction.getNewTransformationFunction(v -> ((String) v).toUpperCase()), "host");
		// Reads bytes and adds kb as 4096 / 1024 = 4, while bytes itself stays in the output.
		template.addTransformationFunction(TransformationFunction.ModifyAndAddTransformationFunction.getNewTransformationFunction("bytes", v -> ((Number) v).longValue() / 1024), "kb");
		// Reads time in Asia/Kolkata: 86400000 ms is 2 Jan 1970 00:00 UTC, so 05:30 local time.
		template.addTransformationFunction(TransformationFunction.AddTimeFieldInformation.getNewTransformationFunction(TimeZone.getTimeZone("Asia/Kolkata"), "time"), "time_info");
		// Fills each {n} in message from message_params by index; message_params itself is not
		// kept.
		template.addTransformationFunction(TransformationFunction.NewMergeMessageTransformationFunction.getNewTransformationFunction(false), "message");
		return template;
	}

	private static JSONObject transform(String message) {
		JSONObject in = new JSONObject("{\"secret\":\"x\",\"debug\":1,\"level\":\"INFO\",\"host\":\"h1\",\"bytes\":4096,\"time\":86400000,"
				+ "\"message_params\":[{\"index\":0,\"value\":\"bob\"},{\"index\":1,\"value\":42}]}");
		in.put("message", message);
		JSONMessage out = new JSONMessage();
		template().transform(new JSONMessage(in), out, false);
		return out.getJSONObject();
	}

	@Test
	public void eachFunctionShapesTheOutput() {
		JSONObject out = transform("user {0} took {1} ms");
		assertFalse(out.has("secret") || out.has("debug") || out.has("level") || out.has("message_params"));
		assertEquals("INFO", out.getString("severity"));
		assertEquals("web", out.getString("service"));
		assertEquals("H1", out.getString("host"));
		assertEquals(4L, out.getLong("kb"));
		assertEquals(4096, out.getInt("bytes"));
		JSONObject time = out.getJSONObject("time_info");
		assertEquals("02-01-1970", time.getString("_requested_date"));
		assertEquals("05:30:00:000", time.getString("_requested_time"));
		assertEquals("user bob took 42 ms", out.getString("message"));
	}

	@Test
	public void badMessagePatternIsKeptAsIs() {
		// The unclosed {1 is not a valid placeholder, so the text is kept unchanged.
		assertEquals("user {1", transform("user {1").getString("message"));
	}
}
