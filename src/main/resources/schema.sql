-- Alarm database. Day tables agri_alarm_yyyyMMdd and window tables agri_alarm_nearly_N_days are
-- created at run time with agri_alarm's structure.
CREATE DATABASE IF NOT EXISTS agri DEFAULT CHARACTER SET utf8mb4;
USE agri;

CREATE TABLE IF NOT EXISTS agri_alarm (
    id          BIGINT PRIMARY KEY,
    did         VARCHAR(64),
    vin         VARCHAR(64),
    code        VARCHAR(64),
    name        VARCHAR(255),
    type        VARCHAR(255),
    level       VARCHAR(32),
    start_time  DATETIME,
    end_time    DATETIME,
    start_lon   DOUBLE,
    start_lat   DOUBLE,
    end_lon     DOUBLE,
    end_lat     DOUBLE,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_end_time (end_time)
);

-- Monthly statistics: alarm count per month, device and code
CREATE TABLE IF NOT EXISTS agri_alarm_statistics (
    month       VARCHAR(6) NOT NULL,
    did         VARCHAR(64),
    vin         VARCHAR(64),
    code        VARCHAR(64),
    name        VARCHAR(255),
    type        VARCHAR(255),
    level       VARCHAR(32),
    alarm_count INT,
    KEY idx_month (month)
);
