/*
 * Boots a Spring Boot application from this package, so component scanning and auto-configuration
 * cover the database module's classes.
 */
package com.lemon.database;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * @Description:  Demo项目程序入口 针对DataBase模块测试运行使用
 */
@SpringBootApplication
public class DataBaseApplication {

	public static void main(String[] args) {
		SpringApplication.run(DataBaseApplication.class, args);
	}
}
