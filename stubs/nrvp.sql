-- Stand-in for the vehicle registry database (nrvp), which belongs to another system: only the
-- table that NrvpMapper reads, in its plainest form. Each row binds a device id to a VIN from
-- bind_time on.
CREATE DATABASE IF NOT EXISTS nrvp DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS nrvp.vehicle_bind (
    did       VARCHAR(64) NOT NULL,
    vin       VARCHAR(64) NOT NULL,
    bind_time DATETIME    NOT NULL,
    KEY idx_did_time (did, bind_time)
);
