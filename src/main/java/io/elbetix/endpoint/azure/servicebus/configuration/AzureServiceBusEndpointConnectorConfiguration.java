package io.elbetix.endpoint.azure.servicebus.configuration;

/**
 * Per-endpoint configuration: a non-empty namespace makes the factory log in with a credential.
 */
public class AzureServiceBusEndpointConnectorConfiguration {

    /**
     * An empty value counts as unset, so the factory falls back to the shared connection string.
     */
    private String fullyQualifiedNamespace;

    public String getFullyQualifiedNamespace() {
        return fullyQualifiedNamespace;
    }

    public void setFullyQualifiedNamespace(String fullyQualifiedNamespace) {
        this.fullyQualifiedNamespace = fullyQualifiedNamespace;
    }
}
