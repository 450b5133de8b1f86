/*
 * Each TransformationFunction pairs an optional value function with a rule for writing the result
 * back into a Message. transform applies the function to the old value, or passes the value
 * through when the function is null or DUMMY_FUNCTION. It then calls the subclass's putNewValue
 * with the target key, and logs and swallows any exception so the message is returned either way.
 * Subclasses remove, add, replace or rename a key, derive a field from one, two or three existing
 * fields, expand a time field into date, time and zone parts, or fill a message template from
 * message_params. Most are built through static factories that pass DUMMY_FUNCTION, so all their
 * work happens in putNewValue.
 */
package com.zoho.logs.common.format.transformations;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.format.LogMessageFormat;
import com.zoho.logs.common.format.message.Message;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.function.TriFunction;
import com.zoho.logs.common.util.logging.LoggerUtil;

import java.util.Date;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TransformationFunction<U> {
	/**
	 * Deletes the key and ignores the transformed value. The supplied function still runs inside
	 * transform; only its result is discarded.
	 */
	public static class RemoveTransformationFunction<U> extends TransformationFunction<U> {

		protected RemoveTransformationFunction(Function<Object, U> transformationFunction) {
			super(transformationFunction);
		}

		public static RemoveTransformationFunction getNewTransformationFunction(
				Function<Object, Object> transformationFunction) {
			return new RemoveTransformationFunction<Object>(transformationFunction);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			message.remove(key);
		}

	}
	
	/**
	 * Treats the transformed value as a format template, fills its placeholders from the
	 * message_params field, stores the result under the key, and drops message_params.
	 */
	public static class NewMergeMessageTransformationFunction<U> extends TransformationFunction<U> {

		/**
		 * Passed to LogMessageFormat as the short 1 when true, or 0 when false.
		 */
		boolean isIndexing;

		protected NewMergeMessageTransformationFunction(Function<Object, U> transformationFunction,
				boolean isIndexing) {
			super(transformationFunction);
			this.isIndexing = isIndexing;
		}

		public static NewMergeMessageTransformationFunction getNewTransformationFunction(boolean isIndexing) {
			return new NewMergeMessageTransformationFunction<Object>(DUMMY_FUNCTION, isIndexing);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] { "message_params" };
		}

		/**
		 * Returns the largest "index" among the params, counting entries without an index as 0.
		 * For indexes 0 and 3 it returns 3, so the params array gets 4 slots. An empty array gives
		 * 0, so the array gets 1 slot.
		 */
		private int getMaxIndex(JSONArray messageParams) {
			int max = 0;
			for (int i = 0; i < messageParams.length(); i++) {
				JSONObject param = messageParams.getJSONObject(i);
				int index = param.has("index") ? param.getInt("index") : 0;
				if (index > max) {
					max = index;
				}
			}

			return max;
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			// A null template leaves the message unchanged, including message_params.
			if (transformedValue == null)
				return;

			// A non-String value throws ClassCastException here, which transform catches and logs.
			String messageInString = (String) transformedValue;
			if (message.has("message_params")) {
				// message_params may be stored either as a JSONArray or as its JSON text. If the
				// text cannot be parsed, the template is stored unformatted and message_params is
				// kept.
				JSONArray messageParams = getMessageParams(message.get("message_params"));
				if (messageParams != null) {
					int maxSize = getMaxIndex(messageParams) + 1;
					// maxSize exceeds the array length when indexes skip numbers or repeat. This
					// is only logged; unfilled slots stay null. Example: two params at indexes 0
					// and 2 give length 2, maxSize 3, and params[1] left null.
					if (maxSize > messageParams.length()) {
						LOGGER.log(Level.FINE, "Message is {0,e}", message);
					}

					// The array is sized by the highest index so every non-negative index has a
					// slot. A negative index throws here; the catch below keeps the slots already
					// filled, and formatting still goes ahead.
					Object[] params = new Object[maxSize];
					try {
						for (int i = 0; i < messageParams.length(); i++) {
							JSONObject messageParam = messageParams.getJSONObject(i);
							// Params without an index are skipped. A param that has an index but
							// no value leaves its slot null.
							if (messageParam.has("index")) {
								if (!messageParam.has("value")) {
									params[messageParam.getInt("index")] = null;
								} else {
									params[messageParam.getInt("index")] = messageParam.get("value");
								}
							}
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception is ", e);
						LOGGER.log(Level.SEVERE, "Message is {0,e}", message);
					}

					String result = null;
					try {
						// Any formatting failure falls through to the catch, which keeps the raw
						// template as the result.
						LogMessageFormat lmf = new LogMessageFormat(messageInString, isIndexing ? (short) 1 : (short) 0);
						result = lmf.format(params);

					} catch (Exception e) {

						// Number-conversion and unterminated-pattern failures are logged once per
						// minute under a fixed tag, with details only at FINE. Every other failure
						// is logged at INFO with its stack trace.
						if (e instanceof IllegalArgumentException
								&& e.getMessage().contains("Cannot format given Object as a Number")) {
							LoggerUtil.logPerMinute(LOGGER, Level.INFO,
									"Exception while substituting param values for message:Cannot format given Object as a Number",
									"NOT_A_NUMBER");
							LOGGER.log(Level.FINE,
									"Exception while substituting param values for message - {0} and message params - {1} as value is not a number {2}",
									new Object[] { messageInString, messageParams, e.getMessage() });
						} else if (e instanceof IllegalArgumentException && e.getMessage().contains("Unterminated")) {
							LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Log Message Conrains non valid characters",
									"INVALID MESSAGE FORMAT");
							LOGGER.log(Level.FINE,
									"Exception while substituting param values for message - {0} and message params - {1}",
									new Object[] { messageInString, messageParams });
						} else {
							LOGGER.log(Level.INFO, "Exception while substituting param values for message - "
									+ messageInString + " and message params - " + messageParams, e);
						}
						// returning as it is for any exception
						result = messageInString;
					} finally {
						// This runs whether formatting succeeded or failed, so message_params is
						// removed and the key receives either the formatted text or the raw
						// template.
						message.remove("message_params");
						message.put(key, result);
					}
				} else {
					message.put(key, messageInString);
				}
			} else {
				message.put(key, messageInString);
			}
		}

		/**
		 * Anything other than a JSONArray is cast to String and parsed. A cast or parse failure
		 * returns null, which the caller treats as "no params".
		 */
		private JSONArray getMessageParams(Object object) {
			if(object instanceof JSONArray) {
				return (JSONArray) object;
			}else {
				try {
					return new JSONArray((String) object);
				}catch(Exception e){
					return null;
				}
			}
		}
	}
	
	/**
	 * Stores the transformed value only when it is non-null, so a null result leaves any existing
	 * value under the key untouched.
	 */
	public static class AdditionTransformationFunction<U> extends TransformationFunction<U> {

		protected AdditionTransformationFunction(Function<Object, U> transformationFunction) {
			super(transformationFunction);
		}

		public static AdditionTransformationFunction getNewTransformationFunction(
				Function<Object, Object> transformationFunction) {
			return new AdditionTransformationFunction<Object>(transformationFunction);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {

			message.putIfNotNull(key, transformedValue);

		}
	}
	
	/**
	 * Moves the transformed value from key to newkey.
	 */
	public static class RenameTransofrmationFunction<U> extends TransformationFunction<U> {
		private String newkey = null;

		protected RenameTransofrmationFunction(Function<Object, U> transformationFunction, String newKey) {
			super(transformationFunction);
			this.newkey = newKey;
		}

		public static RenameTransofrmationFunction getNewTransformationFunction(String newKey) {

			return new RenameTransofrmationFunction<Object>(DUMMY_FUNCTION, newKey);
		}

		@Override
		public String[] getDefaultFields() {

			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {

			// The put must come before the remove. If newkey equals key, this order still deletes
			// the field.
			message.put(newkey, transformedValue);
			message.remove(key);

		}

	}
	
	/**
	 * Derives a field from oldKey by calling function with meta and the old value. A dotted oldKey
	 * also rewrites its top-level parent.
	 */
	public static class ModifyWithMetaAndAddTransformationFunction<U> extends TransformationFunction<U> {
		private String oldKey;
		private BiFunction<Object, Object, Object> function;
		private String meta;

		protected ModifyWithMetaAndAddTransformationFunction(Function<Object, U> transformationFunction, String oldFieldName, String meta,
				BiFunction<Object, Object, Object> function) {
			super(transformationFunction);
			this.function = function;
			oldKey = oldFieldName;
			this.meta =meta;
		}

		public static ModifyWithMetaAndAddTransformationFunction getNewTransformationFunction(String oldFieldName, String meta,
				BiFunction<Object, Object, Object> function) {

			return new ModifyWithMetaAndAddTransformationFunction<Object>(DUMMY_FUNCTION, oldFieldName, meta, function);
		}

		@Override
		public String[] getDefaultFields() {

			return new String[] { oldKey };
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			// Example: oldKey "a.b" with meta "m" replaces field "a" with function("b.m", a) when
			// the result is non-null. The split limit of 2 means "a.b.c" passes "b.c.m" as the
			// first argument.
			if(oldKey.contains(".")) {
				 String[] primaryVsOtherParent= oldKey.split("\\.", 2);
				 String primaryParent = primaryVsOtherParent[0];
				 if(message.has(primaryParent)) {
				 message.putIfNotNull(primaryParent, function.apply(primaryVsOtherParent[1]+"."+meta, message.get(primaryParent)));
				 }
			}
			// This runs after the parent step, and only when a field literally named oldKey, dots
			// included, exists. Its non-null result goes under key.
			if (message.has(oldKey)) {
				message.putIfNotNull(key, function.apply(meta, message.get(oldKey)));
			} 

		}

	}
	
	/**
	 * Reads epoch milliseconds from oldFieldName and stores under key a JSON object tagged _type
	 * "time". The object holds the date and time in the JVM default zone and in the configured
	 * zone, plus each zone's short name.
	 */
	public static class AddTimeFieldInformation<U> extends TransformationFunction<U> {

		private TimeZone timeZone;
		private String oldFieldName;

		
		protected AddTimeFieldInformation(Function<Object, U> transformationFunction , TimeZone timeZone,String oldFieldName) {
			super(transformationFunction);
			// A null zone argument falls back to the JVM default zone.
			this.timeZone = timeZone == null ? TimeZone.getDefault() :timeZone;
			this.oldFieldName = oldFieldName;
			
		}

		public static AddTimeFieldInformation getNewTransformationFunction(TimeZone timeZone,String oldFieldName) {
			return new AddTimeFieldInformation<Object>(DUMMY_FUNCTION,timeZone,oldFieldName);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			// Does nothing when the source field is absent.
			if(!message.has(oldFieldName)) {
				return ;
			}
			Long timeMillis = TransformationUtility.getNumericLongValue(message.get(oldFieldName));
			JSONObject timeJson = new JSONObject();
			timeJson.put("_type", "time");
			if(timeZone == null) {
				timeZone = TimeZone.getDefault();
			}
			// _date and _time use the format overload without a zone and are labelled with the
			// default zone's name in _timezone. The _requested_ pair uses the configured zone.
			String date = DateFormat.dd_hyphen_MM_hyphen_yyyy.format(timeMillis.longValue());
			String time = DateFormat.HH_colon_mm_colon_ss_colon_SSS.format(timeMillis.longValue());
			String requested_date = DateFormat.dd_hyphen_MM_hyphen_yyyy.format(timeMillis.longValue(),timeZone);
			String requested_time = DateFormat.HH_colon_mm_colon_ss_colon_SSS.format(timeMillis.longValue(),timeZone);
			timeJson.put("_date", date);
			timeJson.put("_time", time);
			timeJson.put("_requested_date", requested_date);
			timeJson.put("_requested_time", requested_time);
			
			// The short name is chosen for daylight time at that instant, so the same zone can
			// show different abbreviations in summer and winter.
			timeJson.put("_timezone",TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date(timeMillis)), TimeZone.SHORT));
			timeJson.put("_requested_timezone", timeZone.getDisplayName(timeZone.inDaylightTime(new Date(timeMillis)),TimeZone.SHORT));
			message.put(key, timeJson);
		}
		
	}
	/**
	 * Writes exactly as AdditionTransformationFunction does: a non-null result replaces the key's
	 * value, and a null result changes nothing.
	 */
	public static class ReplacingTransformationFunction<U> extends TransformationFunction<U> {
		protected ReplacingTransformationFunction(Function<Object, U> transformationFunction) {
			super(transformationFunction);
		}

		public static ReplacingTransformationFunction getNewTransformationFunction(
				Function<Object, Object> transformationFunction) {
			return new ReplacingTransformationFunction<Object>(transformationFunction);
		}

		@Override
		public String[] getDefaultFields() {
			return EMPTY_STRING_ARRAY;
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			message.putIfNotNull(key, transformedValue);
		}
	}
	
	/**
	 * Derives a field from oldKey in one of two modes, chosen by the constructor. isDefault true
	 * applies the one-argument function to the old value. False applies biFunction to the old
	 * value and oldKeySize.
	 */
	public static class ModifyAndAddTransformationFunction<U> extends TransformationFunction<U> {
		private BiFunction<Object, Object, Object> biFunction;
		private String oldKey;
		/**
		 * Set only in the BiFunction mode and passed unchanged as the second argument; it may be
		 * null.
		 */
		private Integer oldKeySize;
		private Function<Object, Object> function;
		boolean isDefault = true; 
		protected ModifyAndAddTransformationFunction(Function<Object, U> transformationFunction, String oldFieldName,
				Function<Object, Object> function) {
			super(transformationFunction);
			this.function = function;
			oldKey = oldFieldName;
		}


		/**
		 * Selects the BiFunction mode by clearing isDefault.
		 */
		protected ModifyAndAddTransformationFunction(Function<Object, U> transformationFunction, String oldFieldName,Integer maxGroupSize,
				 BiFunction<Object, Object, Object> function) {
			super(transformationFunction);
			this.biFunction = function;
			oldKey = oldFieldName;
			this.oldKeySize = maxGroupSize;
			isDefault= false;
		}
		
		public static ModifyAndAddTransformationFunction getNewTransformationFunction(String oldFieldName,
				Function<Object, Object> function) {

			return new ModifyAndAddTransformationFunction<Object>(DUMMY_FUNCTION, oldFieldName, function);
		}

		public static ModifyAndAddTransformationFunction getNewTransformationFunction(String oldFieldName,
				Integer maxGroupBySize, BiFunction<Object, Integer,Object> function) {

			// The raw cast lets a BiFunction that declares an Integer second argument be stored in
			// the Object-typed field. The value passed in is always oldKeySize.
			return new ModifyAndAddTransformationFunction<Object>(DUMMY_FUNCTION, oldFieldName,maxGroupBySize,(BiFunction)function);
		}
		@Override
		public String[] getDefaultFields() {

			return new String[] { oldKey };
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			// In both modes nothing happens if oldKey is absent, and a null result is not stored.
			if(isDefault) {
				if (message.has(oldKey)) {
					message.putIfNotNull(key, function.apply(message.get(oldKey)));
				} 
			}else {
				if (message.has(oldKey)) {
					message.putIfNotNull(key, biFunction.apply(message.get(oldKey),oldKeySize));
				} 
			}
			

		}
	}
	
	/**
	 * Computes a field from two existing fields, and only when both are present.
	 */
	public static class ModifyTwoFieldsAndAddTransformation<U> extends TransformationFunction<U>{
		private String key1;
		private String key2; 
		private BiFunction<Object,Object, Object> function;
		
		protected ModifyTwoFieldsAndAddTransformation(Function<Object, U> transformationFunction,String key1,String key2,BiFunction<Object, Object, Object> function) {
			super(transformationFunction);
			this.key1 = key1;
			this.key2= key2;
			this.function = function;
			
		}
		
		public static ModifyTwoFieldsAndAddTransformation getNewTransformationFunction(String key1, String key2,
				BiFunction<Object, Object, Object> function) {
			return new ModifyTwoFieldsAndAddTransformation<Object>(DUMMY_FUNCTION,key1,key2,function);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] {key1,key2};
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			// Failures are caught here and logged with the three key names, instead of reaching
			// transform's generic handler.
			try {
				if(message.has(key1) && message.has(key2))
				message.putIfNotNull(key, function.apply(message.get(key1),message.get(key2)));
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while adding : "+ key +  " from "+key1+" and "+ key2 + " due to",e);
			}
		}
		
		
	}
	
	
/**
 * Computes a field from three existing fields, and only when all three are present; failures are
 * logged with the key names.
 */
public static class ModifyThreeFieldsAndAddTransformation<U> extends TransformationFunction<U>{
		private String key1;
		private String key2;
		private String key3;
		private TriFunction<Object,Object, Object,Object> function;
		
		protected ModifyThreeFieldsAndAddTransformation(Function<Object, U> transformationFunction,String key1,String key2,String key3,TriFunction<Object, Object,Object, Object> function) {
			super(transformationFunction);
			this.key1 = key1;
			this.key2= key2;
			this.key3 = key3;
			this.function = function;
			
		}
		
		public static ModifyThreeFieldsAndAddTransformation getNewTransformationFunction(String key1, String key2,String key3,
				TriFunction<Object, Object, Object,Object> function) {
			return new ModifyThreeFieldsAndAddTransformation<Object>(DUMMY_FUNCTION,key1,key2,key3,function);
		}

		@Override
		public String[] getDefaultFields() {
			return new String[] {key1,key2,key3};
		}

		@Override
		public void putNewValue(String key, Message message, U transformedValue) {
			try {
				if(message.has(key1) && message.has(key2) && message.has(key3)) {
				message.putIfNotNull(key, function.apply(message.get(key1),message.get(key2),message.get(key3)));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while adding :"+ key +  " from "+key1+", "+ key2 + " and " + key3 + "due to",e);
			}
		}
		
		
	}
	private static final Logger LOGGER = Logger.getLogger(TransformationFunction.class.getName());
	/**
	 * Identity function. transform compares against it with equals, so passing this exact instance
	 * skips the call and uses the old value as is.
	 */
	public static final Function<Object, Object> DUMMY_FUNCTION = (key) -> key;
	/**
	 * A shared zero-length array returned by subclasses that read no fixed fields.
	 */
	public static final String[] EMPTY_STRING_ARRAY = new String[]{};
	/**
	 * May be null, which transform treats like DUMMY_FUNCTION.
	 */
	private final Function<Object, U> transformationFunction;

	protected TransformationFunction(Function<Object, U> transformationFunction) {
		this.transformationFunction = transformationFunction;
	}

	public static void main(String[] args) throws Exception {

	}

	/**
	 * Names the message fields the subclass reads when computing its value.
	 */
	public abstract String[] getDefaultFields();

	/**
	 * Writes the computed value under key. Some subclasses ignore transformedValue and read the
	 * message instead.
	 */
	public abstract void putNewValue(String key, Message message, U transformedValue);

	/**
	 * oldValue is supplied by the caller. The same message instance is returned, carrying any
	 * changes made before a failure, since exceptions from the function or putNewValue are only
	 * logged at INFO.
	 */
	Message transform(Message message, U oldValue, String key) {
		try {
			U transformedValue;
			if (transformationFunction == null || transformationFunction.equals(DUMMY_FUNCTION)) {
				transformedValue = oldValue;
			} else {
				transformedValue = transformationFunction.apply(oldValue);
			}
			putNewValue(key, message, transformedValue);
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while formatting data in transformationfunction for key "+ key, e);
		}
		return message;
	}

}
