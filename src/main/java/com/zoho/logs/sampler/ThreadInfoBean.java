/*
 * Tracks one sampled thread: its latest ThreadInfo and stack, its last CPU and user CPU times, and
 * the percentages computed between the last two samples. Beans sort by descending CPU percentage
 * and render as the text block that the sampler writes to its report.
 */
package com.zoho.logs.sampler;

import java.lang.management.ThreadInfo;

public class ThreadInfoBean implements Comparable<ThreadInfoBean>{
	private ThreadInfo threadInfo;
	private long threadCPUTime;
	private long threadUserCPUTime;
	private double threadCPUPercentage;
	private double threadUserCPUPercentage;
	private StackTraceElement[] stackTraceElements;
	/**
	 * The builder is cleared at the start of each toString call, so each call returns only the
	 * current report.
	 */
	final StringBuilder sb = new StringBuilder();
	/**
	 * The stack trace is not taken here, so a thread seen only once reports 0 percent and an empty
	 * stack until setThreadInfo runs.
	 */
	public ThreadInfoBean(ThreadInfo threadInfo,long threadCpuTime, long threadUserCPUTime){
		this.threadInfo = threadInfo;
		this.threadCPUTime = threadCpuTime;
		this.threadUserCPUTime = threadUserCPUTime;
	}
	
	@Override
	public String toString(){
		if(threadInfo!=null){
			sb.setLength(0);
			sb.append("ThreadName:").append(threadInfo.getThreadName());
			sb.append("\nThreadId:").append(threadInfo.getThreadId());
			sb.append("\nState:").append(threadInfo.getThreadState());
			// Percentages are rounded to whole numbers for the report.
			sb.append("\nCPU %:").append(Math.round(threadCPUPercentage));
			sb.append("\nUser CPU %:").append(Math.round(threadUserCPUPercentage));
			sb.append("\nStackTrace:");
			sb.append("\n");
			if(stackTraceElements!=null){
				for (StackTraceElement element : stackTraceElements) {
					sb.append(element.toString());
					sb.append("\n");
				}
			}
			sb.append("******\n");
			return sb.toString();
		}else{
			return "Thread Info Unavailable";
		}
	}
	
	@Override
	public int compareTo(ThreadInfoBean obj){
		// The arguments are swapped so that higher CPU percentages sort first.
		return Double.compare(obj.threadCPUPercentage, this.threadCPUPercentage);
	}

	public void updateCPUUsageTime(long currentCPUTime,long currentUserCPUTime, long intervalNanos) {
		// Percentage of the interval spent on the CPU, e.g. 200 ms then 300 ms over a 1 s interval
		// gives 10.
		this.threadCPUPercentage = ((double)(currentCPUTime - threadCPUTime)/intervalNanos)*100;
		this.threadUserCPUPercentage = ((double)(currentUserCPUTime - threadUserCPUTime)/intervalNanos)*100;
		this.threadCPUTime = currentCPUTime;
		this.threadUserCPUTime = currentUserCPUTime;
	}
	
	public void setThreadInfo(ThreadInfo threadInfo) {
		this.threadInfo = threadInfo;
		// A null ThreadInfo, as returned for a thread that has ended, leaves the old stack in
		// place, and toString then prints the unavailable message.
		if(threadInfo!=null){
			stackTraceElements = threadInfo.getStackTrace();
		}
	}
}
