#!/usr/bin/env bash
# Sets up the two user databases of the tests (MariaDB for useDB_MYSQL, PostgreSQL behind the
# Oracle stand-in in stubs/), then builds and runs the tests with Maven.
set -euo pipefail
cd "$(dirname "$0")"

if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
pg_lsclusters -h | grep -q ' online ' || pg_ctlcluster 15 main start

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS ftpserver;
CREATE USER IF NOT EXISTS 'ftpserver'@'localhost' IDENTIFIED BY 'ftpserver';
CREATE USER IF NOT EXISTS 'ftpserver'@'127.0.0.1' IDENTIFIED BY 'ftpserver';
GRANT SELECT ON ftpserver.* TO 'ftpserver'@'localhost';
GRANT SELECT ON ftpserver.* TO 'ftpserver'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS ftpserver.ftpusers (name VARCHAR(64) PRIMARY KEY, password VARCHAR(64));
INSERT IGNORE INTO ftpserver.ftpusers VALUES ('dbuser', 'dbpass');
SQL

su postgres -c psql <<'SQL'
SELECT 'CREATE ROLE ftpserver LOGIN PASSWORD ''ftpserver''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'ftpserver')\gexec
SELECT 'CREATE DATABASE ftpserver OWNER ftpserver' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'ftpserver')\gexec
\c ftpserver
SET ROLE ftpserver;
CREATE TABLE IF NOT EXISTS ftpusers (name VARCHAR(64) PRIMARY KEY, password VARCHAR(64));
INSERT INTO ftpusers VALUES ('dbuser', 'dbpass') ON CONFLICT DO NOTHING;
SQL

mvn -B package
