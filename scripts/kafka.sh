#!/usr/bin/env bash
# Single-node Kafka broker (KRaft, kafka_2.13 3.7.1 from Maven Central) on 127.0.0.1 for local tests.
# Usage: scripts/kafka.sh start [port]   (default 9092; the controller listens on port+1)
#        scripts/kafka.sh stop
set -euo pipefail
cd "$(dirname "$0")/.."
BASE="${TMPDIR:-/tmp}/zlogs-kafka"
PID="$BASE/kafka.pid"

start() {
	local port="${1:-9092}"; local cport=$((port + 1))
	if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then echo "kafka already running (pid $(cat "$PID"))" >&2; exit 1; fi
	if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "port $port is already in use" >&2; exit 1; fi
	stop; mkdir -p "$BASE/config"
	[ -f "$BASE/libs/kafka_2.13-3.7.1.jar" ] || mvn -B -q -f scripts/kafka-pom.xml dependency:copy-dependencies \
		-DoutputDirectory="$BASE/libs" > "$BASE/mvn.log" 2>&1 || { cat "$BASE/mvn.log" >&2; exit 1; }
	cat > "$BASE/config/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$cport
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$cport
advertised.listeners=PLAINTEXT://127.0.0.1:$port
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$BASE/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
PROPS
	cat > "$BASE/config/log4j.properties" <<PROPS
log4j.rootLogger=INFO, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$BASE/server.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
	local java=(java -Xmx512m -cp "$BASE/libs/*" "-Dlog4j.configuration=file:$BASE/config/log4j.properties")
	"${java[@]}" kafka.tools.StorageTool format -t "$("${java[@]}" kafka.tools.StorageTool random-uuid)" \
		-c "$BASE/config/server.properties" > "$BASE/format.log"
	nohup "${java[@]}" kafka.Kafka "$BASE/config/server.properties" > "$BASE/stdout.log" 2>&1 &
	echo $! > "$PID"
	for _ in $(seq 60); do
		if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "kafka up on 127.0.0.1:$port (pid $(cat "$PID"), logs: $BASE/server.log)"; return; fi
		kill -0 "$(cat "$PID")" 2>/dev/null || break
		sleep 1
	done
	echo "kafka did not start on port $port:" >&2; tail -n 20 "$BASE/stdout.log" "$BASE/server.log" >&2; stop; exit 1
}

stop() {
	if [ -f "$PID" ] && kill "$(cat "$PID")" 2>/dev/null; then
		for _ in $(seq 30); do kill -0 "$(cat "$PID")" 2>/dev/null || break; sleep 1; done
		kill -9 "$(cat "$PID")" 2>/dev/null || true
	fi
	find "$BASE" -mindepth 1 -maxdepth 1 ! -name libs -exec rm -rf {} + 2>/dev/null || true  # libs stay cached
}

case "${1:-}" in
	start) start "${2:-}" ;;
	stop) stop ;;
	*) echo "usage: $0 start [port] | stop" >&2; exit 2 ;;
esac
