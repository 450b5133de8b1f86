#!/usr/bin/env bash
# Single-node Kafka broker (KRaft, kafka_2.13 3.7.1 from Maven Central) on 127.0.0.1 for local tests.
# Usage: scripts/kafka.sh start [port]   (default 9092; the controller listens on port+1)
#        scripts/kafka.sh stop [port]
# Each port has its own folder ($BASE/<port>: config, data, logs), so several brokers can run at once.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE="${TMPDIR:-/tmp}/zlogs-kafka"

start() {
	local port="${1:-9092}"; local cport=$((port + 1)); local RUN="$BASE/$port"; local PID="$RUN/kafka.pid"
	if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then echo "kafka already running (pid $(cat "$PID"))" >&2; exit 1; fi
	if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "port $port is already in use" >&2; exit 1; fi
	stop "$port"; mkdir -p "$RUN/config"
	[ -f "$BASE/libs/kafka_2.13-3.7.1.jar" ] || mvn -B -q -f scripts/kafka-pom.xml dependency:copy-dependencies \
		-DoutputDirectory="$BASE/libs" > "$RUN/mvn.log" 2>&1 || { cat "$RUN/mvn.log" >&2; exit 1; }
	cat > "$RUN/config/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$cport
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$cport
advertised.listeners=PLAINTEXT://127.0.0.1:$port
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$RUN/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
PROPS
	cat > "$RUN/config/log4j.properties" <<PROPS
log4j.rootLogger=INFO, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$RUN/server.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
	local java=(java -Xmx512m -cp "$BASE/libs/*" "-Dlog4j.configuration=file:$RUN/config/log4j.properties")
	"${java[@]}" kafka.tools.StorageTool format -t "$("${java[@]}" kafka.tools.StorageTool random-uuid)" \
		-c "$RUN/config/server.properties" > "$RUN/format.log"
	nohup "${java[@]}" kafka.Kafka "$RUN/config/server.properties" > "$RUN/stdout.log" 2>&1 &
	echo $! > "$PID"
	for _ in $(seq 60); do
		if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "kafka up on 127.0.0.1:$port (pid $(cat "$PID"), logs: $RUN/server.log)"; return; fi
		kill -0 "$(cat "$PID")" 2>/dev/null || break
		sleep 1
	done
	echo "kafka did not start on port $port:" >&2; tail -n 20 "$RUN/stdout.log" "$RUN/server.log" >&2; stop "$port"; exit 1
}

stop() {
	local RUN="$BASE/${1:-9092}"; local PID="$RUN/kafka.pid"
	if [ -f "$PID" ] && kill "$(cat "$PID")" 2>/dev/null; then
		for _ in $(seq 30); do kill -0 "$(cat "$PID")" 2>/dev/null || break; sleep 1; done
		kill -9 "$(cat "$PID")" 2>/dev/null || true
	fi
	rm -rf "$RUN"  # libs stay cached in $BASE/libs
}

case "${1:-}" in
	start) start "${2:-}" ;;
	stop) stop "${2:-}" ;;
	*) echo "usage: $0 start [port] | stop [port]" >&2; exit 2 ;;
esac
