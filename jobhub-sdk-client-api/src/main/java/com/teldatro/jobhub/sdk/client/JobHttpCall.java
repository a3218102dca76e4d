package com.teldatro.jobhub.sdk.client;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * 远程调用请求
 */
@Data
public class JobHttpCall implements Model {

	//任务历史记录id
	private long cronTaskHistoryId;
	//任务id
	private long cronTaskId;
	//任务对应客户端的访问路径
	private String uri;
	//任务的参数
	private String args;

	/**
	 * Held as a String, unlike the long ids above; same name as JobContext.jobIdInES().
	 */
	private String jobIdInES;
	//任务名称
	private String name;
	//es索引名称
	private String docIndexName;
	//uuid
	private String uuid;

	//触发时间
	private long triggerTimeMs;
	//真实触发时间
	private long realTriggerTimeMs;
	//请求client或者发入kafka的时间
	private long clientOrKafkaCallTimeMs;

}
