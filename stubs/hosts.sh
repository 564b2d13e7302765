#!/usr/bin/env bash
# Starts and stops the stand-in hosts (not part of the application), each in its own JVM:
#   stubs/opensearch  OpenSearch 2.19 (Maven Central) on 127.0.0.1:9200, transport 9300,
#                     data in stubs/opensearch/target/es-data (kept between runs)
#   stubs/hosts       ZooKeeper on 127.0.0.1:2181, the LTS JobTracker on 127.0.0.1:35001 (job queue
#                     in the MariaDB database lts, see db-setup.sh) and the report stand-in on
#                     127.0.0.1:8091 (data sets in stubs/report-data)
# and compiles stubs/shim (sun.misc shim for LTS's task tracker on Java 17) into stubs/shim/target/classes.
# Usage: bash stubs/hosts.sh start|stop   (start waits until all answer; running again does no harm)
# Logs and pid files: stubs/opensearch/target/opensearch.{log,pid}, stubs/hosts/target/hosts.{log,pid}
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
OS=stubs/opensearch/target
HS=stubs/hosts/target
TIMEOUT=${HOSTS_TIMEOUT:-180}

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

shim() {
	mkdir -p stubs/shim/target
	javac -nowarn --patch-module jdk.unsupported=stubs/shim/src \
		--add-exports java.base/jdk.internal.access=jdk.unsupported --add-exports java.base/sun.nio.ch=jdk.unsupported \
		-d stubs/shim/target/classes stubs/shim/src/sun/misc/*.java > stubs/shim/target/javac.log 2>&1 \
		|| { cat stubs/shim/target/javac.log; echo "hosts: compiling stubs/shim failed"; exit 1; }
}

build() {
	echo "hosts: building stubs/opensearch and stubs/hosts"
	mkdir -p "$OS" "$HS"
	mvn -q -B -f stubs/opensearch/pom.xml package dependency:build-classpath \
		-Dmdep.outputFile="$ROOT/$OS/classpath.txt" > "$OS/build.log" 2>&1 &
	local p1=$!
	mvn -q -B -f stubs/hosts/pom.xml package dependency:build-classpath \
		-Dmdep.outputFile="$ROOT/$HS/classpath.txt" > "$HS/build.log" 2>&1 &
	local p2=$!
	wait $p1 || { cat "$OS/build.log"; echo "hosts: building stubs/opensearch failed"; exit 1; }
	wait $p2 || { cat "$HS/build.log"; echo "hosts: building stubs/hosts failed"; exit 1; }
}

# launch NAME PIDFILE LOG PORT... -- java args
launch() {
	local name=$1 pidfile=$2 log=$3; shift 3
	local ports=()
	while [ "$1" != "--" ]; do ports+=("$1"); shift; done
	shift
	if alive "$pidfile"; then
		echo "hosts: $name already running (pid $(cat "$pidfile"))"
		return
	fi
	for p in "${ports[@]}"; do
		if port_open "$p"; then
			echo "hosts: port $p is taken by another process; stop it first (ss -ltnp | grep :$p)"
			exit 1
		fi
	done
	setsid nohup java "$@" > "$log" 2>&1 < /dev/null &
	echo $! > "$pidfile"
	echo "hosts: started $name (pid $!, log $log)"
}

# wait_for NAME PIDFILE LOG CHECK-COMMAND...
wait_for() {
	local name=$1 pidfile=$2 log=$3; shift 3
	local start=$SECONDS
	until "$@"; do
		if ! alive "$pidfile"; then
			tail -n 30 "$log"
			echo "hosts: $name exited during start, see $log"
			exit 1
		fi
		if [ $((SECONDS - start)) -ge "$TIMEOUT" ]; then
			tail -n 30 "$log"
			echo "hosts: $name not ready after ${TIMEOUT}s, see $log (is MariaDB up with database lts and user tag/tag? bash db-setup.sh)"
			exit 1
		fi
		sleep 1
	done
}

os_ready() { curl -sf -o /dev/null "http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow&timeout=1s"; }
hosts_ready() { grep -q "HOSTS READY" "$HS/hosts.log" && port_open 2181 && port_open 35001 && port_open 8091; }

start() {
	shim
	if alive "$OS/opensearch.pid" && alive "$HS/hosts.pid" && os_ready && hosts_ready; then
		echo "hosts: already up"
		return
	fi
	local t0=$SECONDS
	build
	launch opensearch "$OS/opensearch.pid" "$OS/opensearch.log" 9200 9300 -- \
		-Xmx256m -Dbase.path="$OS/es-data" -cp "$OS/opensearch-host-1.0.jar:$(cat "$OS/classpath.txt")" \
		stubs.opensearch.OpenSearchHost 9200
	launch "zookeeper/jobtracker/report" "$HS/hosts.pid" "$HS/hosts.log" 2181 35001 8091 -- \
		-Xmx256m -Dreport.data=stubs/report-data -cp "$HS/hosts-1.0.jar:$(cat "$HS/classpath.txt")" \
		stubs.hosts.HostsMain
	wait_for "zookeeper/jobtracker/report" "$HS/hosts.pid" "$HS/hosts.log" hosts_ready
	wait_for opensearch "$OS/opensearch.pid" "$OS/opensearch.log" os_ready
	echo "hosts: ready after $((SECONDS - t0))s: OpenSearch 127.0.0.1:9200, ZooKeeper 127.0.0.1:2181, LTS JobTracker 127.0.0.1:35001, report 127.0.0.1:8091"
}

stop_one() {
	local name=$1 pidfile=$2
	if alive "$pidfile"; then
		local pid
		pid=$(cat "$pidfile")
		kill "$pid"
		for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
		kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
		echo "hosts: stopped $name (pid $pid)"
	fi
	rm -f "$pidfile"
}

case "${1:-}" in
	start) start ;;
	stop)
		stop_one "zookeeper/jobtracker/report" "$HS/hosts.pid"
		stop_one opensearch "$OS/opensearch.pid"
		;;
	*) echo "usage: bash stubs/hosts.sh start|stop"; exit 2 ;;
esac
