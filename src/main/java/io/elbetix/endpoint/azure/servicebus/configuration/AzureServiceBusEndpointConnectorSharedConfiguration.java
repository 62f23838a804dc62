package io.elbetix.endpoint.azure.servicebus.configuration;

/**
 * Configuration shared by the endpoints: the connection string, and the entities that the
 * consumer reads and the producer writes.
 */
public class AzureServiceBusEndpointConnectorSharedConfiguration {

    /**
     * Final and built here, so the getters never return null and callers set values through them.
     */
    private final Security security = new Security();
    private final Consumer consumer = new Consumer();
    private final Producer producer = new Producer();

    public Security getSecurity() {
        return security;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public Producer getProducer() {
        return producer;
    }

    public static class Security {

        /**
         * Used when the namespace is empty; its Endpoint host then becomes the client's namespace.
         */
        private String connectionString;

        public String getConnectionString() {
            return connectionString;
        }

        public void setConnectionString(String connectionString) {
            this.connectionString = connectionString;
        }
    }

    public static class Producer {

        /**
         * A non-empty queue name wins; with an empty one the sender writes to the topic.
         */
        private String queueName;
        private String topicName;

        public String getQueueName() {
            return queueName;
        }

        public void setQueueName(String queueName) {
            this.queueName = queueName;
        }

        public String getTopicName() {
            return topicName;
        }

        public void setTopicName(String topicName) {
            this.topicName = topicName;
        }
    }

    // The consumer reads the same kinds of entity that the producer writes, plus a subscription.
    public static class Consumer extends Producer {

        /**
         * Read with the topic when the queue is empty, giving the path
         * topic/subscriptions/subscription.
         */
        private String subscriptionName;

        public String getSubscriptionName() {
            return subscriptionName;
        }

        public void setSubscriptionName(String subscriptionName) {
            this.subscriptionName = subscriptionName;
        }
    }
}
