-- Stand-in of the host platform's tables that the project reads (not the host): organisations, users.
CREATE TABLE t_org_org (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(100), FNAME VARCHAR(200), FISSCC CHAR(1) DEFAULT '0', FENABLE CHAR(1) DEFAULT '1');
CREATE TABLE t_sec_user (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(100), FNAME VARCHAR(200), FENABLE CHAR(1) DEFAULT '1');
