#!/usr/bin/env bash
# Creates the MariaDB databases TTAG, TPUBLIC and lts, the tables of src/main/resources/sql/schema.sql
# and the program's own user tag/tag. Root logs in over the local socket. Safe to run again.
#
# MariaDB must run with lower_case_table_names=1: the given SQL of the job rules writes the same
# table alias in two cases (A ... a.FIELD_CODE), which MariaDB on Linux only accepts with that
# setting. A missing MariaDB is installed and started with it; a running one without it is
# restarted with it (databases TTAG and TPUBLIC made under the old setting are dropped first,
# since they could not be reached afterwards).
set -euo pipefail
cd "$(dirname "$0")"

start_mariadb() {
	mkdir -p /run/mysqld
	chown mysql /run/mysqld
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql --lower-case-table-names=1
	for i in $(seq 1 60); do
		mysqladmin -uroot ping >/dev/null 2>&1 && return 0
		sleep 1
	done
	echo "MariaDB did not start" >&2
	return 1
}

if ! mysqladmin -uroot ping >/dev/null 2>&1; then
	if [ ! -x /usr/sbin/mariadbd ]; then
		apt-get update
		DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
	fi
	start_mariadb
elif [ "$(mysql -uroot -N -e 'SELECT @@lower_case_table_names')" != "1" ]; then
	echo "Restarting MariaDB with lower_case_table_names=1"
	mysql -uroot -e "DROP DATABASE IF EXISTS TTAG; DROP DATABASE IF EXISTS TPUBLIC"
	mysqladmin -uroot shutdown
	for i in $(seq 1 60); do
		pgrep -x mariadbd >/dev/null || break
		sleep 1
	done
	start_mariadb
fi

mysql -uroot < src/main/resources/sql/schema.sql

mysql -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'tag'@'127.0.0.1' IDENTIFIED BY 'tag';
CREATE USER IF NOT EXISTS 'tag'@'localhost' IDENTIFIED BY 'tag';
GRANT ALL PRIVILEGES ON TTAG.* TO 'tag'@'127.0.0.1';
GRANT ALL PRIVILEGES ON TPUBLIC.* TO 'tag'@'127.0.0.1';
GRANT ALL PRIVILEGES ON lts.* TO 'tag'@'127.0.0.1';
GRANT ALL PRIVILEGES ON TTAG.* TO 'tag'@'localhost';
GRANT ALL PRIVILEGES ON TPUBLIC.* TO 'tag'@'localhost';
GRANT ALL PRIVILEGES ON lts.* TO 'tag'@'localhost';
FLUSH PRIVILEGES;
SQL

echo "MariaDB ready: databases TTAG, TPUBLIC, lts; user tag@127.0.0.1 (password tag)"
