/*
 * Builds Azure Service Bus async sender and receiver clients for one connector and caches them.
 * prepareClientBuilder chooses how to authenticate, then createSender and createReceiver add the
 * queue or topic and build the client. Each client is stored in a concurrent map under a hash of
 * both configurations, so repeated calls return the cached client while that hash is unchanged.
 * close shuts down every cached client.
 */
package io.elbetix.endpoint.azure.servicebus.factory;

import com.azure.identity.DefaultAzureCredential;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusReceiverAsyncClient;
import com.azure.messaging.servicebus.ServiceBusSenderAsyncClient;
import com.azure.messaging.servicebus.models.ServiceBusReceiveMode;

import io.elbetix.endpoint.azure.servicebus.configuration.AzureServiceBusEndpointConnectorConfiguration;
import io.elbetix.endpoint.azure.servicebus.configuration.AzureServiceBusEndpointConnectorSharedConfiguration;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class AzureServiceBusClientFactory implements AutoCloseable {

    private final AzureServiceBusEndpointConnectorConfiguration configuration;
    private final AzureServiceBusEndpointConnectorSharedConfiguration sharedConfiguration;

    /**
     * Keys are Objects.hash of the two configuration objects; ConcurrentHashMap.computeIfAbsent
     * runs the build at most once per key even under concurrent calls.
     */
    private final Map<Integer, ServiceBusSenderAsyncClient> senders = new ConcurrentHashMap<>();
    private final Map<Integer, ServiceBusReceiverAsyncClient> receivers = new ConcurrentHashMap<>();

    public AzureServiceBusClientFactory(
        AzureServiceBusEndpointConnectorConfiguration configuration,
        AzureServiceBusEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        this.configuration = configuration;
        this.sharedConfiguration = sharedConfiguration;
    }

    @Override
    public void close() throws Exception {
        // Neither map is emptied here, so calling create after close returns the closed clients.
        senders.forEach((key, value) -> value.close());
        receivers.forEach((key, value) -> value.close());
    }

    public ServiceBusClientBuilder prepareClientBuilder() {
        ServiceBusClientBuilder builder = new ServiceBusClientBuilder();

        // A non-empty namespace selects token authentication through DefaultAzureCredential;
        // otherwise the connection string from the shared security settings is used, so one of the
        // two must be configured.
        if (configuration.getFullyQualifiedNamespace() != null && !configuration.getFullyQualifiedNamespace().isEmpty()) {
            final DefaultAzureCredential credential = new DefaultAzureCredentialBuilder().build();

            builder.fullyQualifiedNamespace(configuration.getFullyQualifiedNamespace());
            builder.credential(credential);
        } else {
            builder.connectionString(sharedConfiguration.getSecurity().getConnectionString());
        }

        return builder;
    }

    public ServiceBusReceiverAsyncClient createReceiver() {
        // This is the same key createSender computes, but receivers and senders sit in separate
        // maps, so one factory holds one receiver and one sender.
        int cacheKey = Objects.hash(configuration, sharedConfiguration);

        // Only the first call builds a client; a second call with unchanged configurations returns
        // the same instance.
        return receivers.computeIfAbsent(cacheKey, key -> {
            ServiceBusClientBuilder.ServiceBusReceiverClientBuilder builder = prepareClientBuilder().receiver();

            // The subscription name is applied whenever present, even if a queue is chosen below.
            if (
                sharedConfiguration.getConsumer().getSubscriptionName() != null &&
                !sharedConfiguration.getConsumer().getSubscriptionName().isEmpty()
            ) {
                builder.subscriptionName(sharedConfiguration.getConsumer().getSubscriptionName());
            }

            // Queue takes precedence over Topic
            if (sharedConfiguration.getConsumer().getQueueName() != null && !sharedConfiguration.getConsumer().getQueueName().isEmpty()) {
                builder.queueName(sharedConfiguration.getConsumer().getQueueName());
            } else if (
                sharedConfiguration.getConsumer().getTopicName() != null && !sharedConfiguration.getConsumer().getTopicName().isEmpty()
            ) {
                // If neither a queue nor a topic name is set, no entity is given to the builder.
                builder.topicName(sharedConfiguration.getConsumer().getTopicName());
            }

            // In PEEK_LOCK mode a received message is locked rather than deleted and stays on the
            // entity until the consumer settles it.
            builder.receiveMode(ServiceBusReceiveMode.PEEK_LOCK);

            return builder.buildAsyncClient();
        });
    }

    public ServiceBusSenderAsyncClient createSender() {
        int cacheKey = Objects.hash(configuration, sharedConfiguration);

        return senders.computeIfAbsent(cacheKey, key -> {
            // Producer settings are used here, with the same queue-before-topic choice, and no
            // subscription because senders publish to the topic itself.
            ServiceBusClientBuilder.ServiceBusSenderClientBuilder builder = prepareClientBuilder().sender();

            // Queue takes precedence over Topic
            if (sharedConfiguration.getProducer().getQueueName() != null && !sharedConfiguration.getProducer().getQueueName().isEmpty()) {
                builder.queueName(sharedConfiguration.getProducer().getQueueName());
            } else if (
                sharedConfiguration.getProducer().getTopicName() != null && !sharedConfiguration.getProducer().getTopicName().isEmpty()
            ) {
                builder.topicName(sharedConfiguration.getProducer().getTopicName());
            }

            return builder.buildAsyncClient();
        });
    }
}
