/*
 * Checks the client factory against a fixed shared configuration: which login, which entity each
 * client uses, sender caching, and closing. Each test mutates the configuration fields, then
 * builds a factory through newFactory, which stores it so closeFactory can close the last one; a
 * test that needs two setups closes the first factory itself before building the second.
 */
package io.elbetix.endpoint.azure.servicebus.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.azure.messaging.servicebus.ServiceBusMessage;
import com.azure.messaging.servicebus.ServiceBusReceiverAsyncClient;
import com.azure.messaging.servicebus.ServiceBusSenderAsyncClient;

import io.elbetix.endpoint.azure.servicebus.configuration.AzureServiceBusEndpointConnectorConfiguration;
import io.elbetix.endpoint.azure.servicebus.configuration.AzureServiceBusEndpointConnectorSharedConfiguration;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AzureServiceBusClientFactoryTest {

    private final AzureServiceBusEndpointConnectorConfiguration configuration = new AzureServiceBusEndpointConnectorConfiguration();
    private final AzureServiceBusEndpointConnectorSharedConfiguration shared = new AzureServiceBusEndpointConnectorSharedConfiguration();
    private AzureServiceBusClientFactory factory;

    AzureServiceBusClientFactoryTest() {
        // The connection string's endpoint host is localhost, which the fallback-login assertion
        // expects; every entity name differs so each assertion shows which setting was chosen.
        shared.getSecurity().setConnectionString("Endpoint=sb://localhost/;SharedAccessKeyName=k;SharedAccessKey=v");
        shared.getProducer().setQueueName("orders");
        shared.getProducer().setTopicName("events");
        shared.getConsumer().setQueueName("inbox");
        shared.getConsumer().setTopicName("topic");
        shared.getConsumer().setSubscriptionName("subscription");
    }

    /**
     * Storing the factory in the field is what lets closeFactory reach it, so tests should build
     * factories only through this method.
     */
    private AzureServiceBusClientFactory newFactory() {
        factory = new AzureServiceBusClientFactory(configuration, shared);
        return factory;
    }

    @AfterEach
    void closeFactory() throws Exception {
        factory.close();
    }

    @Test
    void logsInWithCredentialWhenNamespaceIsSetElseWithConnectionString() throws Exception {
        configuration.setFullyQualifiedNamespace("example.servicebus.windows.net");
        assertEquals("example.servicebus.windows.net", newFactory().createSender().getFullyQualifiedNamespace());
        factory.close();

        // An empty namespace counts as unset, so the factory falls back to the connection string
        // and reports its host.
        configuration.setFullyQualifiedNamespace("");
        assertEquals("localhost", newFactory().createSender().getFullyQualifiedNamespace());
    }

    @Test
    void senderTakesProducerQueueBeforeTopicAndIsCached() throws Exception {
        ServiceBusSenderAsyncClient sender = newFactory().createSender();
        assertEquals("orders", sender.getEntityPath());
        // A second call returns the same sender instance rather than a new one.
        assertSame(sender, factory.createSender());
        factory.close();

        // Blanking the queue name is what makes the sender fall back to the topic.
        shared.getProducer().setQueueName("");
        assertEquals("events", newFactory().createSender().getEntityPath());
    }

    @Test
    void receiverTakesConsumerQueueElseTopicWithSubscription() throws Exception {
        assertEquals("inbox", newFactory().createReceiver().getEntityPath());
        factory.close();

        shared.getConsumer().setQueueName("");
        // With no queue, the path joins topic, a subscriptions segment and the subscription name.
        assertEquals("topic/subscriptions/subscription", newFactory().createReceiver().getEntityPath());
    }

    @Test
    void closeClosesSenderAndReceiver() throws Exception {
        ServiceBusSenderAsyncClient sender = newFactory().createSender();
        ServiceBusReceiverAsyncClient receiver = factory.createReceiver();
        factory.close();

        // An open client would try to connect instead: the timeout turns that into another error.
        Duration wait = Duration.ofSeconds(5);
        // After close, both clients fail at once with IllegalStateException rather than waiting
        // for a connection.
        assertThrows(IllegalStateException.class, () -> sender.sendMessage(new ServiceBusMessage("hello")).timeout(wait).block());
        assertThrows(IllegalStateException.class, () -> receiver.receiveMessages().timeout(wait).blockFirst());
    }
}
