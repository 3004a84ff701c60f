#!/usr/bin/env bash
# Stand-in setup of the network's database: a local MariaDB with the database and user that the DuneCore
# stand-in's config names (dune / dune / dune), and the Exchange schema applied. Run as root.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server; fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql /run/mysqld
  nohup mysqld_safe >/dev/null 2>&1 &
  for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS dune;
CREATE USER IF NOT EXISTS 'dune'@'localhost' IDENTIFIED BY 'dune';
CREATE USER IF NOT EXISTS 'dune'@'127.0.0.1' IDENTIFIED BY 'dune';
GRANT ALL ON dune.* TO 'dune'@'localhost';
GRANT ALL ON dune.* TO 'dune'@'127.0.0.1';
SQL
mariadb dune < jarvis/src/main/resources/exchange-schema.sql
