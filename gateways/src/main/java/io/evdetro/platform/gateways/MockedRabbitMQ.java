/*
 * Builds, only under the test or offline profiles, a Spring AMQP connection factory over an
 * in-memory RabbitMQ mock, declaring a queue named after the application before returning the
 * factory.
 */
package io.evdetro.platform.gateways;

import com.github.fridujo.rabbitmq.mock.MockConnectionFactory;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.HashMap;

import lombok.SneakyThrows;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;

@Configuration
@Order(0)
public class MockedRabbitMQ {

    /**
     * Has no default, so startup fails if the property is unset; its value is used as the queue
     * name.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    /**
     * SneakyThrows lets newConnection's checked exceptions escape without a throws clause.
     */
    @Bean
    @Profile("test || offline")
    @SneakyThrows
    CachingConnectionFactory connectionFactory() {
        CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory(new MockConnectionFactory());
        // Declare the application's queue on the in-memory broker up front
        try (Connection connection = cachingConnectionFactory.getRabbitConnectionFactory().newConnection();
             Channel channel = connection.createChannel()) {
            // Queue takes the application name and is declared non-durable, non-exclusive (this
            // connection closes at once) and auto-deleting.
            channel.queueDeclare(applicationName, false, false, true, new HashMap<>());
        }
        // This factory wraps the same mock factory that declared the queue.
        return cachingConnectionFactory;
    }
}
