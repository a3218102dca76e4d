/*
 * Runs job task listeners as Kafka consumers. start looks up the task type's topic through
 * jobService.taskMetaGet and builds one ConcurrentMessageListenerContainer per
 * beanUrl:jobType:group, retrying every 10 seconds while no topic is found. Per-partition state
 * lives in the static ttlFunc store under KEY_PREFIX:containerId:partition. Partition assignment
 * creates that state and starts a 5-second heartbeat that reports progress and brings back a
 * cancelled task id; revocation stops the heartbeat. Each record is parsed as a task, may be
 * skipped if the control side says it is done, and is passed to the listener; then status and log
 * are reported, the offset is acknowledged in manual mode and the partition is resumed. In handoff
 * mode the task runs on a per-partition executor, and the consumer thread pauses the partition if
 * the task outlasts handoffTimeoutMs.
 */
package com.teldatro.jobhub.sdk.client.kafka;

import com.teldatro.jobhub.sdk.client.Client2ControlTransport;
import com.teldatro.jobhub.sdk.client.ClientNodeProvider;
import com.teldatro.jobhub.sdk.client.JobClientActive;
import com.teldatro.jobhub.sdk.client.JobLog;
import com.teldatro.jobhub.sdk.client.JobLogImpl;
import com.teldatro.jobhub.sdk.client.JobService;
import com.teldatro.jobhub.sdk.client.JobServiceImpl;
import com.teldatro.jobhub.sdk.model.JobStatus;
import com.teldatro.jobhub.sdk.model.TaskGetResponse;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatRequest;
import com.teldatro.jobhub.sdk.model.TaskHeartbeatResponse;
import com.teldatro.jobhub.sdk.model.TaskIfDoneRequest;
import com.teldatro.jobhub.sdk.model.TaskIfDoneResponse;
import com.teldatro.jobhub.sdk.model.TaskLogPutRequest;
import com.teldatro.jobhub.sdk.model.TaskLogPutResponse;
import com.teldatro.jobhub.sdk.model.TaskMetaGetRequest;
import com.teldatro.jobhub.sdk.model.TaskMetaGetResponse;
import com.teldatro.jobhub.sdk.model.TaskUpdateRequest;
import com.teldatro.jobhub.sdk.model.TaskUpdateResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.ShutdownManager;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.KVEngine;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.CooperativeStickyAssignor;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.AcknowledgingConsumerAwareMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.support.TopicPartitionOffset;
import org.springframework.stereotype.Component;

@JobClientActive
@Component
public class TaskListenerRunnerViaKafkaProvider implements JobService.TaskListenerRunnerProvider, CommandLineRunner {
  private static final Logger log = LoggerFactory.getLogger(TaskListenerRunnerViaKafkaProvider.class);

  /**
   * Builds the Kafka consumers of every container created here.
   */
  @Qualifier("com.teldatro.jobhub.sdk.client.kafka.KafkaConfig.consumerFactory")
  @Autowired
  ConsumerFactory<String, String> consumerFactory;

  /**
   * One entry per containerId (beanUrl:jobType:group), holding the running container and its
   * heartbeat executors; start0 puts entries only after the container has started, and close walks
   * all of them.
   */
  private final Map<String, TopicPartitions> containers = new ConcurrentHashMap<>();

  @Autowired
  private JobService jobService;
  @Autowired
  private Client2ControlTransport client2ControlTransport;
  @Autowired
  private ClientNodeProvider clientNodeProvider;

  @Override
  public String name() {
    return "kafka";
  }

  /**
   * One scheduler thread runs the delayed retries of start0 for all containers, so retries never
   * run at the same time as each other.
   */
  final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
      Util.newThreadFactory("create-kafka-consumer")
  );

  /**
   * The result is that of the first attempt only. A false result still leaves a retry queued 10
   * seconds later, which re-queues itself after each false result or exception until start0
   * returns true. An exception from this first start0 call is not caught here and reaches the
   * caller.
   */
  @Override
  public boolean start(
      String jobType,
      String beanUrl,
      String group, Long minVer,
      JobService.TaskListener taskListener,
      JobService.TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig
  ) {
    boolean started = start0(jobType, beanUrl, group, minVer, taskListener, taskListenerRunnerProviderConfig);

    if (!started) {
      log.warn("cannot start consumer, schedule a delay task: " + beanUrl + ":" + jobType + ":" + group);
      scheduledExecutorService.schedule(new Runnable() {
        @Override
        public void run() {
          String containerId = beanUrl + ":" + jobType + ":" + group;
          // Retry log lines carry the container id in the MDC, since no Kafka task key exists yet.
          MDC.put("traceId", containerId);
          MDC.put("requestId", containerId);
          try {
            boolean started = start0(jobType, beanUrl, group, minVer, taskListener, taskListenerRunnerProviderConfig);
            if (!started) {
              // this is the anonymous Runnable, so the same retry task is queued again.
              scheduledExecutorService.schedule(this, 10L, TimeUnit.SECONDS);
              log.warn("cannot start consumer, schedule a delay task: " + beanUrl + ":" + jobType + ":" + group);
            }
          } catch (Exception e) {
            log.error(e.getMessage(), e);
            scheduledExecutorService.schedule(this, 10L, TimeUnit.SECONDS);
            log.warn("cannot start consumer, schedule a delay task: " + beanUrl + ":" + jobType + ":" + group);
          }
        }
      }, 10L, TimeUnit.SECONDS);
    }
    return started;
  }

  /**
   * Returns true when a container for this containerId already exists or has just been started,
   * and false when the meta lookup yields no topic. The check, lookup and creation all run inside
   * the Util.lock call keyed by containerId.
   */
  private boolean start0(
      final String jobType,
      final String beanUrl,
      final String group,
      Long minVer,
      JobService.TaskListener taskListener,
      JobService.TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig
  ) {
    // 创建动态消费者
    String containerId = beanUrl + ":" + jobType + ":" + group;
    TopicPartitions topicPartitions = Util.lock(
        containerId, () -> {
          // An existing entry ends the call with true, without contacting the control side again.
          TopicPartitions tps = containers.get(containerId);
          if (tps != null) {
            return tps;
          }

          TaskMetaGetRequest taskMetaGetRequest = new TaskMetaGetRequest();
          taskMetaGetRequest.setType(jobType);
          taskMetaGetRequest.setGroup(group);
          TaskMetaGetResponse taskMetaGetResponse = jobService.taskMetaGet(taskMetaGetRequest);

          // Returning null from the lambda makes start0 return false, which is what triggers the
          // 10-second retries in start.
          if (taskMetaGetResponse == null || Util.isEmpty(taskMetaGetResponse.getTopic())) {
            log.info(
                "cannot find topic "
                    + JSONAccessor.impl().format(taskMetaGetResponse)
                    + ", request: "
                    + JSONAccessor.impl().format(taskMetaGetRequest));
            return null;
          }

          String topic = taskMetaGetResponse.getTopic();

          // With an empty configured group the container id is the Kafka group: beanUrl "b",
          // jobType "j" and group "g" give group "b:j:g".
          String consumerGroup = Util.isEmpty(taskListenerRunnerProviderConfig.getConsumerGroup()) ? containerId : taskListenerRunnerProviderConfig.getConsumerGroup();
          ContainerProperties containerProps = configureContainerProperties(topic, consumerGroup, taskListenerRunnerProviderConfig, containerId);

          // This map is shared between the listener, which fills it on assignment, and the
          // TopicPartitions entry, through which close finds each partition's context.
          Map<String, ScheduledThreadPoolExecutor> heartbeatThread = new ConcurrentHashMap<>();
          // The listener has to exist before the container is built, so it reaches the container
          // through this reference; onMessage0 reads it to pause and resume partitions.
          AtomicReference<ConcurrentMessageListenerContainer<String, String>> containerRef = new AtomicReference<>(null);
          containerProps.setMessageListener(
              new PartitionSeekOffsetMessageListener(
                  jobType, taskListenerRunnerProviderConfig, containerId,
                  consumerGroup, taskListener, heartbeatThread, containerRef
              )
          );
          TopicPartitions newTopicPartitions = new TopicPartitions();
          ConcurrentMessageListenerContainer<String, String> container = new ConcurrentMessageListenerContainer<>(consumerFactory, containerProps);
          // A concurrency of zero or below is raised to 1.
          container.setConcurrency(Math.max(taskListenerRunnerProviderConfig.getConcurrency(), 1));

          // Container events go to this empty publisher instead of any other publisher.
          container.setApplicationEventPublisher(event -> /*no-op*/{
          });
          // The reference is filled before start, so the first record delivered already finds a
          // non-null container.
          containerRef.set(container);
          // 启动容器
          container.start();
          newTopicPartitions.setConcurrentMessageListenerContainer(container);
          newTopicPartitions.setHeartbeatThread(heartbeatThread);
          // The entry is stored only after start returns. If start throws, nothing is stored, and
          // a later attempt builds the container again.
          containers.put(containerId, newTopicPartitions);

          log.info("Started dynamic consumer for topic: " + topic + ", group: " + consumerGroup+", concurrency: "+container.getConcurrency());
          return newTopicPartitions;
        }
    );

    return topicPartitions != null;
  }

  /**
   * Later puts override earlier ones. Entries from kafkaConsumerProperties therefore override the
   * typed settings above them, and handoff then overrides max poll records and max poll interval.
   */
  static ContainerProperties configureContainerProperties(String topic, String consumerGroup, JobService.BaseKafkaConfig taskListenerRunnerProviderConfig,String containerId) {
    ContainerProperties containerProps;
    String partitions = taskListenerRunnerProviderConfig.getPartitions();

    if (Util.isNotEmpty(partitions)) {
      List<TopicPartitionOffset> topicPartitionOffsetList = new ArrayList<>();
      // partitions is a comma list of numbers or inclusive ranges: "0,3-5" gives partitions 0, 3,
      // 4 and 5. A range whose start exceeds its end adds nothing, and a non-numeric part throws
      // NumberFormatException.
      for (String p : partitions.split(",")) {
        if (p.contains("-")) {
          int from = Integer.parseInt(p.split("-")[0].trim());
          int endToInclusive = Integer.parseInt(p.split("-")[1].trim());
          for (int i = from; i <= endToInclusive; i++) {
            TopicPartitionOffset topicPartitionOffset = new TopicPartitionOffset(topic, i);
            topicPartitionOffsetList.add(topicPartitionOffset);
          }
        } else {
          TopicPartitionOffset topicPartitionOffset = new TopicPartitionOffset(topic, Integer.parseInt(p.trim()));
          topicPartitionOffsetList.add(topicPartitionOffset);
        }
      }
      // With explicit partitions the container is given them directly instead of subscribing to
      // the whole topic.
      containerProps = new ContainerProperties(topicPartitionOffsetList.toArray(new TopicPartitionOffset[0]));
    } else {
      containerProps = new ContainerProperties(topic);
    }
    containerProps.setGroupId(consumerGroup);

    if (Util.isNotEmpty(taskListenerRunnerProviderConfig.getOffsetReset())) {
      containerProps.getKafkaConsumerProperties().put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, taskListenerRunnerProviderConfig.getOffsetReset());
    }
    boolean autoCommit = taskListenerRunnerProviderConfig.isAutoCommit();
    // Auto commit is always written explicitly. When it is false, MANUAL ack mode means a record's
    // offset is committed only when onMessage0 calls acknowledge.
    containerProps.getKafkaConsumerProperties().put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, autoCommit);
    if (!autoCommit) {
      containerProps.setAckMode(ContainerProperties.AckMode.MANUAL);
    }
    if (taskListenerRunnerProviderConfig.getPollIntervalTimeSec() > 0) {
      // The setting is in seconds, while Kafka expects milliseconds: 300 becomes 300000.
      containerProps.getKafkaConsumerProperties().put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, taskListenerRunnerProviderConfig.getPollIntervalTimeSec() * 1000);
    }

    if (taskListenerRunnerProviderConfig.getMaxPollRecords() > 0) {
      containerProps.getKafkaConsumerProperties().put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, taskListenerRunnerProviderConfig.getMaxPollRecords());
    }
    if (taskListenerRunnerProviderConfig.getSessionTimeoutMs() > 0) {
      containerProps.getKafkaConsumerProperties().put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, taskListenerRunnerProviderConfig.getSessionTimeoutMs());
    }

    if (taskListenerRunnerProviderConfig.getHeartbeatIntervalMs() > 0) {
      containerProps.getKafkaConsumerProperties().put(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, taskListenerRunnerProviderConfig.getHeartbeatIntervalMs());
    }


    // The cooperative sticky assignor is the default, but an entry in kafkaConsumerProperties
    // below can replace it.
    containerProps.getKafkaConsumerProperties().put(
        ConsumerConfig.PARTITION_ASSIGNMENT_STRATEGY_CONFIG,
        CooperativeStickyAssignor.class.getName()
    );

    Map<String, Object> kafkaConsumerProperties = taskListenerRunnerProviderConfig.getKafkaConsumerProperties();
    if (Util.isNotEmpty(kafkaConsumerProperties)) {
      ContainerProperties finalContainerProps = containerProps;
      kafkaConsumerProperties.forEach((k, v) -> {
        finalContainerProps.getKafkaConsumerProperties().put(k, v);
      });
    }

    // Handoff fetches one record per poll. The poll interval becomes the larger of the configured
    // interval and handoffTimeoutMs, plus 15 seconds, because the consumer thread may block that
    // long in future.get. For example, an interval of 0 and a handoffTimeoutMs of 60000 give
    // 75000.
    if (taskListenerRunnerProviderConfig.isHandoff()) {
      log.info(containerId+", handoff is true , reset some config: " + JSONAccessor.impl().format(taskListenerRunnerProviderConfig));

      containerProps.getKafkaConsumerProperties().put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 1);
      containerProps.getKafkaConsumerProperties().put(
          ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG,
          Math.max(taskListenerRunnerProviderConfig.getPollIntervalTimeSec() * 1000, taskListenerRunnerProviderConfig.getHandoffTimeoutMs()) + 15 * 1000
      );
    }
    return containerProps;
  }

  /**
   * Spring's concurrent container shares one listener instance among all its consumer threads.
   * Per-partition state is therefore kept in ttlFunc and heartbeatThread, keyed by containerId and
   * partition, rather than in fields.
   */
  class PartitionSeekOffsetMessageListener implements AcknowledgingConsumerAwareMessageListener<String, String>,
      ConsumerSeekAware {
    final String jobType;
    final String containerId;
    private final String consumerGroup;
    final JobService.TaskListener taskListener;
    final boolean autoCommit;
    /**
     * Heartbeat executors keyed the same way as the ttlFunc entries,
     * KEY_PREFIX:containerId:partition.
     */
    final Map<String, ScheduledThreadPoolExecutor> heartbeatThread;
    private final boolean ignoreTaskIfDone;
    final boolean remoteLogEnabled;
    final boolean handoff;
    private final int handoffTimeoutMs;
    final AtomicReference<ConcurrentMessageListenerContainer<String, String>> container;

    public PartitionSeekOffsetMessageListener(
        String jobType,
        JobService.TaskListenerRunnerProviderConfig taskListenerRunnerProviderConfig,
        String containerId,
        String consumerGroup,
        JobService.TaskListener taskListener,
        Map<String, ScheduledThreadPoolExecutor> heartbeatThread,
        AtomicReference<ConcurrentMessageListenerContainer<String, String>> container
    ) {
      this.jobType = jobType;
      this.containerId = containerId;
      this.consumerGroup = consumerGroup;
      this.taskListener = taskListener;
      this.autoCommit = taskListenerRunnerProviderConfig.isAutoCommit();
      this.heartbeatThread = heartbeatThread;
      this.ignoreTaskIfDone = taskListenerRunnerProviderConfig.isIgnoreTaskIfDone();
      this.remoteLogEnabled = taskListenerRunnerProviderConfig.isRemoteLogEnabled();
      this.handoff = taskListenerRunnerProviderConfig.isHandoff();
      this.handoffTimeoutMs = taskListenerRunnerProviderConfig.getHandoffTimeoutMs();

      this.container = container;
    }

    /**
     * The context stays in the store after revocation, so a later assignment keeps its handoff
     * executor. Only the consumer thread recorded as ioThread clears that field and stops the
     * heartbeat.
     */
    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
      for (TopicPartition partition : partitions) {
        String t = partition.topic();
        int p = partition.partition();
        log.info("partition revoked : " + t + ":" + p);
        String k = TopicPartitionContext.KEY_PREFIX + ":" + containerId + ":" + p;
        ttlFunc.putAndGet(
            k, getResult -> {
              if (!getResult.exists()) {
                log.info(t + ":" + p + " ,  revoked ," +
                    "partition cache is missing , ignore , not assigned???: " + k);
                return /*ignored*/null;
              }
              TopicPartitionContext topicPartitionContext = (TopicPartitionContext) getResult.value();
              // With concurrency above 1, a partition can move to another consumer thread of the
              // same container. If the new owner's assignment has already run, this check stops
              // the old thread from shutting down the new heartbeat.
              if (topicPartitionContext.getIoThread() == Thread.currentThread()) {
                topicPartitionContext.setIoThread(null);
                ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = heartbeatThread.get(k);
                try {
                  if (scheduledThreadPoolExecutor != null) {
                    scheduledThreadPoolExecutor.shutdown();
                  }
                  log.info("partition revoked, close heartbeat thread: " + t + ":" + p);
                } catch (Exception e) {
                  log.error(e.getMessage(), e);
                }
              }
              return topicPartitionContext;
            }
        );
      }
    }

    /**
     * Creates the partition context when it is missing and records the calling consumer thread as
     * its owner. On first assignment, or when the owner thread changes, it gives the partition a
     * new tempUniqueId and a fresh ProgressStat, stops any earlier heartbeat executor and starts a
     * new one. Reassignment to the same thread keeps the running heartbeat and progress.
     */
    @Override
    public void onPartitionsAssigned(
        Map<TopicPartition, Long> assignments,
        ConsumerSeekAware.ConsumerSeekCallback callback) {
      for (TopicPartition partition : assignments.keySet()) {
        String t = partition.topic();
        int p = partition.partition();
        log.info("partition assigned : " + t + ":" + p);
        String k = TopicPartitionContext.KEY_PREFIX + ":" + containerId + ":" + p;
        ttlFunc.putAndGet(k, getResult -> {
          // value() is read before the exists check. The cast of a missing value gives null, which
          // the check below replaces with a new context.
          TopicPartitionContext topicPartitionContext = (TopicPartitionContext) getResult.value();
          if (!getResult.exists() || getResult.value() == null) {
            topicPartitionContext = new TopicPartitionContext(t, p, containerId);
            if (handoff) {
              // One thread and one queue slot under AbortPolicy allow at most one running task and
              // one waiting task per partition; a third submission is rejected.
              topicPartitionContext.setHandoffExecutor(new ThreadPoolExecutor(
                  1 , 1, 60, TimeUnit.SECONDS,
                  new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy()
                  )
              );
            }
          }
          Thread beforeIoThread = topicPartitionContext.getIoThread();
          topicPartitionContext.setIoThread(Thread.currentThread());


          // 首次分配或 IO 线程变更时，需要重新启动心跳线程
          if (beforeIoThread != Thread.currentThread()) {
            // A new tempUniqueId separates this ownership period's idle heartbeats from those of
            // the previous owner.
            topicPartitionContext.setTempUniqueId(Util.uniqueFirstPart());
            topicPartitionContext.setProgressStat(new ProgressStat());

            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = heartbeatThread.get(k);
            try {
              if (scheduledThreadPoolExecutor != null) {
                scheduledThreadPoolExecutor.shutdown();
              }
              log.info("partition assigned, first close heartbeat thread: " + t + ":" + p);
            } catch (Exception e) {
              log.error(e.getMessage(), e);
            }

            // 启动心跳发送
            log.info("partition assigned, to start heartbeat thread: " + t + ":" + p);
            // Single-thread scheduler dedicated to this partition's heartbeat.
            ScheduledThreadPoolExecutor taskHeartbeat = new ScheduledThreadPoolExecutor(
                1, Util.newThreadFactory("tmp"), new ThreadPoolExecutor.CallerRunsPolicy()
            );
            taskHeartbeat.setKeepAliveTime(60, TimeUnit.SECONDS);
            taskHeartbeat.allowCoreThreadTimeOut(true);
            TopicPartitionContext finalTopicPartitionContext = topicPartitionContext;
            Runnable runnable = Util.catchRunnable(new Util.CatchRunnable() {
              @Override
              public void run() throws Exception {
                ClientNode clientNode = clientNodeProvider.clientNode();
                TaskHeartbeatRequest taskHeartbeatRequest = new TaskHeartbeatRequest();
                ProgressStat progressStat = new ProgressStat();
                // The heartbeat sends a copy, so setting subProgressStat below does not change the
                // partition's own ProgressStat, which the consumer thread keeps updating.
                BeanUtils.copyProperties(finalTopicPartitionContext.getProgressStat(), progressStat);
                taskHeartbeatRequest.setProgressStat(progressStat);
                // The field is read once into a local because the task thread may set it to null
                // at any moment. Non-null means a task is running; null sends an idle heartbeat.
                KafkaTaskContext kafkaTaskContext = finalTopicPartitionContext.kafkaTaskContext;
                if (kafkaTaskContext != null) {
                  HeavyPerTopicPartitionTaskListener.SubProgressStat subProgressStat = kafkaTaskContext.getSubProgressStat();
                  progressStat.setSubProgressStat(subProgressStat);
                  TaskGetResponse.Task task = kafkaTaskContext.task();
                  String taskIdInES = task.getId();
                  taskHeartbeatRequest.setTaskIdInES(taskIdInES);
                  String jobIdInES = task.getJobId();
                  taskHeartbeatRequest.setJobIdInES(jobIdInES);
                  taskHeartbeatRequest.setTask(task);
                  taskHeartbeatRequest.setTaskStartTimeStr(kafkaTaskContext.getTaskStartTimeStr());
                } else {
                  // Idle heartbeats use a synthetic id such as "empty-<tempUniqueId>-3" for
                  // partition 3.
                  taskHeartbeatRequest.setTaskIdInES("empty-" + finalTopicPartitionContext.getTempUniqueId() + "-" + p);
                }
                taskHeartbeatRequest.setApp(clientNode.app());
                taskHeartbeatRequest.setNode(ClientNode.UUID_STR);
                // One counter for every heartbeat of every partition in the process, so each
                // request carries a higher value than the ones sent before it.
                taskHeartbeatRequest.setVcc(vcc.incrementAndGet());
                taskHeartbeatRequest.setContainerId(containerId);
                taskHeartbeatRequest.setPartition(p);
                taskHeartbeatRequest.setConsumerGroup(consumerGroup);

                taskHeartbeatRequest.setTempUniqueId(finalTopicPartitionContext.getTempUniqueId());
                taskHeartbeatRequest.setHeartbeatData(finalTopicPartitionContext.getHeartbeatData());
                Thread ioThread = finalTopicPartitionContext.getIoThread();
                if (ioThread != null) {
                  taskHeartbeatRequest.setIoThread(ioThread.getName() + "@" + ioThread.hashCode());
                }

                try {

                  log.info(k + ", heartbeat, request " + JSONAccessor.impl().format(taskHeartbeatRequest));
                  TaskHeartbeatResponse taskHeartbeatResponse = client2ControlTransport.heartbeatStat(taskHeartbeatRequest);
                  // The latest response decides the cancelled id that the running task's
                  // cancelledSupplier compares against. A null response clears it, while an
                  // exception leaves the previous value.
                  if (taskHeartbeatResponse == null) {
                    finalTopicPartitionContext.setCancelledTaskIdInES(null);
                  } else {
                    finalTopicPartitionContext.setCancelledTaskIdInES(taskHeartbeatResponse.getCancelledTaskIdInES());
                  }
                  log.info(k + ", heartbeat, response " + JSONAccessor.impl().format(taskHeartbeatResponse));

                } catch (Exception e) {
                  log.error(e.getMessage(), e);
                }
              }
            });
            // The first heartbeat runs at once, and each later one runs 5 seconds after the
            // previous one finishes, so slow calls never overlap.
            taskHeartbeat.scheduleWithFixedDelay(
                runnable,
                0L, 5L, TimeUnit.SECONDS
            );
            heartbeatThread.put(k, taskHeartbeat);
            log.info("partition assigned,start heartbeat thread: " + t + ":" + p);
          }
          return topicPartitionContext;
        });
      }
    }

    /**
     * Exceptions from onMessage0 are logged and swallowed, so the container never sees them. The
     * MDC keys that onMessage0 sets are removed on every path.
     */
    @Override
    public void onMessage(
        ConsumerRecord<String, String> record,
        Acknowledgment acknowledgment,
        Consumer<?, ?> consumer
    ) {
      try {
        onMessage0(record, acknowledgment);
      } catch (Exception e) {
        log.error(
            "Error processing record from topic: {}",
            record.topic() + ":" + record.partition() + ":" + record.offset(), e
        );
      } finally {
        MDC.remove("traceId");
        MDC.remove("requestId");
      }
    }

    /**
     * Relies on onPartitionsAssigned having stored the context. If the entry is absent, the
     * dereference throws and onMessage logs the error.
     */
    private boolean onMessage0(ConsumerRecord<String, String> record, Acknowledgment acknowledgment) {
      String t = record.topic();
      int p = record.partition();
      TopicPartitionContext topicPartitionContext = (TopicPartitionContext) ttlFunc.get(TopicPartitionContext.KEY_PREFIX + ":" + containerId + ":" + p).value();
      ProgressStat progressStat = topicPartitionContext.getProgressStat();

      // A start offset of -1 is taken as unset, so the first record seen records its offset.
      if (progressStat.getStartOffset() < 0L) {
        progressStat.setStartOffset(record.offset());
      }

      // The heartbeat reports this offset as the partition's current position.
      progressStat.setTaskOffset(record.offset());

      String value = record.value();
      TaskGetResponse.Task task = JSONAccessor.impl().read(value, TaskGetResponse.Task.class);
      // For jobId "J" and id "T" the key is "_job4kafka_J_task_T". It is used as the trace id and
      // for remote logging.
      String taskKey = "_job4kafka_" + task.getJobId() + "_task_" + task.getId();

      MDC.put("traceId", taskKey);
      MDC.put("requestId", taskKey);
      JobLog jobLog;
      if (remoteLogEnabled) {
        jobLog = new JobLogImpl(client2ControlTransport, taskKey, 0);
      } else {
        jobLog = JobLog.noopIfNull(null);
      }
      KafkaTaskContext kafkaTaskContext = new KafkaTaskContext();
      kafkaTaskContext.setTask(task);

      // Heartbeat data the listener publishes through the context goes into the partition context,
      // and the next heartbeat sends it.
      kafkaTaskContext.setHeartbeatDataListener(topicPartitionContext::setHeartbeatData);
      // The task counts as cancelled once a heartbeat response names its id, which can take up to
      // one heartbeat period.
      kafkaTaskContext.setCancelledSupplier(
          () -> Util.compare2(task.getId(), topicPartitionContext.getCancelledTaskIdInES()) == 0
      );

      kafkaTaskContext.setJobLog(jobLog);

      // Set before the done check, so heartbeats already report this task while the check runs.
      topicPartitionContext.setKafkaTaskContext(kafkaTaskContext);
      // Asks the control side whether this task is done for this consumer group. A null response
      // lets the task run.
      if (ignoreTaskIfDone) {
        TaskIfDoneRequest taskIfDoneRequest = new TaskIfDoneRequest();
        taskIfDoneRequest.setTaskIdInES(task.getId());
        taskIfDoneRequest.setConsumerGroup(consumerGroup);
        TaskIfDoneResponse taskIfDoneResponse = client2ControlTransport.taskIfDone(taskIfDoneRequest);
        if (taskIfDoneResponse != null && taskIfDoneResponse.isDone()) {
          log.info("cancel task: " + JSONAccessor.impl().format(taskIfDoneResponse));
          // As when a task ends: heartbeats report the partition idle, and MANUAL mode commits.
          topicPartitionContext.setKafkaTaskContext(null);
          if (!autoCommit) {
            acknowledgment.acknowledge();
          }
          return true;
        }
      }

      // The flag and the synchronized blocks on it order the consumer thread's timeout pause
      // against the task thread's resume. A task that finishes before the timeout check is never
      // paused, and a pause that comes first is always followed by the resume. Without this, a
      // pause landing after the resume would leave the partition paused.
      final AtomicBoolean completed = new AtomicBoolean(false);

      // Runs on the consumer thread without handoff, or on the partition's handoff executor with
      // it.
      Runnable runnableTask = new Runnable() {
        @Override
        public void run() {
          MDC.put("traceId", taskKey);
          MDC.put("requestId", taskKey);
          topicPartitionContext.setHandoffThread(Thread.currentThread());
          TaskUpdateRequest taskUpdateRequest = new TaskUpdateRequest();
          taskUpdateRequest.setId(task.getId());
          long startTimeMs = System.currentTimeMillis();
          // jobStatus starts as COMPLETED. After a normal return it becomes Util.convert2Self of
          // the context's status with COMPLETED as fallback argument, and on any Throwable it
          // becomes FAIL, with the exception message as description.
          JobStatus jobStatus = JobStatus.COMPLETED;
          try {
            taskListener.on(kafkaTaskContext);
            jobStatus = Util.convert2Self(kafkaTaskContext.getJobStatus(), JobStatus.COMPLETED);
          } catch (Throwable e) {
            log.error(e.getMessage(), e);
            jobStatus = JobStatus.FAIL;
            taskUpdateRequest.setCompletedDesc(e.getMessage());
          } finally {
            // A listener that manages status itself reports it, so no taskUpdate is sent. A
            // non-empty completedDesc from the context replaces the exception message.
            if (!kafkaTaskContext.isStatusManageManually()) {
              try {
                taskUpdateRequest.setId(task.getId());
                taskUpdateRequest.setDocIndexName(task.getDocIndexName());
                taskUpdateRequest.setStatus(jobStatus.name());
                if (Util.isNotEmpty(kafkaTaskContext.getCompletedDesc())) {
                  taskUpdateRequest.setCompletedDesc(kafkaTaskContext.getCompletedDesc());
                }
                taskUpdateRequest.setRequestDeviceUrl(kafkaTaskContext.getRequestDeviceUrl());
                taskUpdateRequest.setRequestDeviceArgs(kafkaTaskContext.getRequestDeviceArgs());
                taskUpdateRequest.setResponseFromDevice(kafkaTaskContext.getResponseFromDevice());
                taskUpdateRequest.setRetryCount(kafkaTaskContext.task().getRetryCount());
                taskUpdateRequest.setTaskStartTimeMs(startTimeMs);
                taskUpdateRequest.setTaskEndTimeMs(System.currentTimeMillis());
                taskUpdateRequest.setTaskCostTimeMs((int) (taskUpdateRequest.getTaskEndTimeMs() - startTimeMs));

                TaskUpdateResponse taskUpdateResponse = jobService.taskUpdate(taskUpdateRequest);
                log.info("taskUpdate: " + JSONAccessor.impl().format(taskUpdateResponse));
              } catch (Exception e) {
                log.error(e.getMessage(), e);
              }
            }

            // The task log is sent whether or not status is managed manually. Each reporting step
            // has its own try, so a failure in one never skips the acknowledge and resume below.
            try {
              kafkaTaskContext.append0(taskKey + " , cost time: " + Util.costTime(startTimeMs) + ", start: " + Util.formatTime(Util.dateTime(startTimeMs)));
              List<String> contentList = kafkaTaskContext.getContentList();

              TaskLogPutRequest taskLogPutRequest = new TaskLogPutRequest();
              taskLogPutRequest.setJobId(task.getJobId());
              taskLogPutRequest.setTaskId(task.getId());
              taskLogPutRequest.setType(jobType);
              taskLogPutRequest.setContentList(contentList);
              TaskLogPutResponse taskLogPutResponse = jobService.taskLog(taskLogPutRequest);
              log.info("taskLog: " + JSONAccessor.impl().format(taskLogPutResponse));
            } catch (Exception e) {
              log.error(e.getMessage(), e);
            }

            try {
              jobLog.flush(true);
            } catch (Exception e) {
              log.error(e.getMessage(), e);
            }

            log.info(taskKey + " , cost time: " + Util.costTime(startTimeMs) + ", start: " + Util.formatTime(Util.dateTime(startTimeMs)));

            // Clearing the context first makes the next heartbeat report the partition as idle
            // before the offset is committed and the partition resumed.
            topicPartitionContext.setKafkaTaskContext(null);
            if (!autoCommit) {
              acknowledgment.acknowledge();
            }
            topicPartitionContext.setHandoffThread(null);
            synchronized (completed) {
              try {
                // Called whether or not the partition was paused.
                container.get().resumePartition(new TopicPartition(t, p));
              } catch (Exception e) {
                log.error(e.getMessage(), e);
              }
              completed.set(true);
              log.info("resume tp: " + t + ":" + p + ", cost time: " + Util.costTime(startTimeMs));
            }
            MDC.remove("traceId");
            MDC.remove("requestId");
          }
        }
      };
      // Handoff waits up to handoffTimeoutMs for the task. If the wait ends first, the partition
      // is paused and the consumer thread returns to polling, while the task goes on; for example,
      // with a 30000 ms timeout a 45-second task pauses the partition at 30 s and resumes it at 45
      // s.
      if (handoff) {
        try {
          Future<?> future = topicPartitionContext.getHandoffExecutor().submit(runnableTask);
          try {
            future.get(handoffTimeoutMs, TimeUnit.MILLISECONDS);
          } catch (Exception e) {
            synchronized (completed) {
              if (!completed.get()) {
                container.get().pausePartition(new TopicPartition(t, p));
                log.info("pause tp: " + t + ":" + p);
              }
            }
          }
        } catch (RejectedExecutionException e) {
          // The executor has one thread, room for one waiting task and AbortPolicy: the record of a
          // resumed partition waits there while the earlier task's thread winds up, so it rejects
          // only when a task already waits.
          log.warn("the code should be unreachable , bug???");
        }
      } else {
        // Without handoff the task blocks the consumer thread, so it has to finish within the max
        // poll interval.
        runnableTask.run();
      }
      return false;
    }
  }


  /**
   * Stops every container, then the handoff executors of its partitions. Each container is stopped
   * on its own, so one failure does not block the rest.
   */
  public void close() {
    for (TopicPartitions topicPartitions : containers.values()) {
      try {
        ConcurrentMessageListenerContainer<String, String> container = topicPartitions.getConcurrentMessageListenerContainer();
        container.stop();
        // Keys of heartbeatThread are the same KEY_PREFIX:containerId:partition keys used in
        // ttlFunc, so they lead to each partition's context.
        for (String k : topicPartitions.getHeartbeatThread().keySet()) {
          TopicPartitionContext topicPartitionContext = (TopicPartitionContext) ttlFunc.get(k).value();
          if (topicPartitionContext != null && topicPartitionContext.getHandoffExecutor() != null) {
            topicPartitionContext.getHandoffExecutor().shutdown();
          }
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Runs once at application startup and registers close as a shutdown task under this class's
   * name.
   */
  @Override
  public void run(String... args) throws Exception {
    ShutdownManager.getOrCreate().register(
        TaskListenerRunnerViaKafkaProvider.class.getName(),
        new Util.CatchRunnable() {
          @Override
          public void run() throws Exception {
            close();
          }
        }
    );
    log.info("register shutdown hook, jobhub kafka listener");
  }

  /**
   * Looks up a partition context with the listener's key format: containerId "b:j:g" and p "2"
   * give "TopicPartitionContext:b:j:g:2". Returns null when no entry exists.
   */
  TopicPartitionContext get(String containerId, String p) {
    String k = TopicPartitionContext.KEY_PREFIX + ":" + containerId + ":" + p;
    KVEngine.GetResult<String, Object> getResult = ttlFunc.get(k);
    if (!getResult.exists()) {
      return null;
    }
    return (TopicPartitionContext) getResult.value();
  }


  /**
   * Task context handed to listeners. Its SubProgressStat is read by the partition's heartbeat
   * while the task runs.
   */
  @Data
  public static class KafkaTaskContext extends JobServiceImpl.TaskContextImpl implements JobService.TaskContext {
    private final HeavyPerTopicPartitionTaskListener.SubProgressStat subProgressStat = new HeavyPerTopicPartitionTaskListener.SubProgressStat();
  }

  /**
   * Progress of one partition since its last ownership change. A startOffset of -1 means no record
   * has been seen yet.
   */
  @Data
  public static class ProgressStat implements Model {
    private long startOffset = -1;
    private long taskOffset;
    private HeavyPerTopicPartitionTaskListener.SubProgressStat subProgressStat;
  }

  /**
   * State of one partition, shared by its consumer thread, heartbeat thread and handoff thread.
   * The transient fields hold runtime objects that Java serialization skips.
   */
  @Data
  public static class TopicPartitionContext implements Model {
    static final String KEY_PREFIX = "TopicPartitionContext";
    private final String topic;
    private final int partition;
    private final String containerId;
    private final long startTime = System.currentTimeMillis();
    private String tempUniqueId;
    private transient Thread ioThread;
    /**
     * Package-visible so the heartbeat reads it directly. It is non-null only while a task of this
     * partition runs.
     */
    transient KafkaTaskContext kafkaTaskContext;
    private Object heartbeatData;
    private String cancelledTaskIdInES;
    private ProgressStat progressStat;
    private transient ThreadPoolExecutor handoffExecutor;
    private transient Thread handoffThread;
  }

  /**
   * Static, so every container and listener of this class shares it, under
   * KEY_PREFIX:containerId:partition keys.
   */
  final static KVEngine.TtlFunc<String> ttlFunc = KVEngine.newTtl("t-p-heartbeat-ttl");

  /**
   * Sequence number stamped on every heartbeat request.
   */
  static final AtomicLong vcc = new AtomicLong();

  /**
   * What start0 keeps per containerId: the running container and the heartbeat executors of its
   * partitions.
   */
  @Data
  @NoArgsConstructor
  static class TopicPartitions {
    ConcurrentMessageListenerContainer<String, String> concurrentMessageListenerContainer;
    private Map<String, ScheduledThreadPoolExecutor> heartbeatThread = new ConcurrentHashMap<>();
  }
}
