package com.veldevel.ocp;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Starts the AI assistant module. The platform's meta and monitor tables live in one database
 * here, so one JPA transaction manager serves under both names.
 */
@EnableAsync(proxyTargetClass = true)
@SpringBootApplication
public class OcpAiApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpAiApplication.class, args);
    }

    @Bean(name = {"transactionManager", "monitorTransactionManager"})
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public JdbcTemplate monitorJdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
