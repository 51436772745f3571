DROP TABLE IF EXISTS foo_bar;
CREATE TABLE foo_bar (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), company_id BIGINT, tenant_id BIGINT,
                      create_time DATETIME, update_time DATETIME);
DROP TABLE IF EXISTS note;
CREATE TABLE note (id BIGINT AUTO_INCREMENT PRIMARY KEY, foo_bar_id BIGINT, content VARCHAR(64));
