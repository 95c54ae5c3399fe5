#!/usr/bin/env bash
# Brings up the Redis Cluster the plug-in talks to: three cluster-enabled nodes on 127.0.0.1,
# ports 7000, 7001 and 7002, with their files in .redis-cluster/ (git-ignored).
# Installs Debian's redis-server where it is missing. Run again while the nodes are up, it
# changes nothing.
set -eu
cd "$(dirname "$0")/.."
ports="7000 7001 7002"
dir="$PWD/.redis-cluster"

if ! command -v redis-server >/dev/null || ! command -v redis-cli >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null
fi

up() { redis-cli -h 127.0.0.1 -p "$1" ping >/dev/null 2>&1; }
state_ok() { redis-cli -h 127.0.0.1 -p 7000 cluster info 2>/dev/null | grep -q '^cluster_state:ok'; }

all_up=yes
for port in $ports; do up "$port" || all_up=no; done
if [ "$all_up" = yes ] && state_ok; then
  echo "redis cluster: already up on $ports"
  exit 0
fi

# Anything short of a whole cluster is stopped and started afresh: the nodes keep no data.
for port in $ports; do
  if up "$port"; then redis-cli -h 127.0.0.1 -p "$port" shutdown nosave >/dev/null 2>&1 || true; fi
done
for port in $ports; do
  for _ in $(seq 50); do up "$port" || break; sleep 0.1; done
  rm -rf "${dir:?}/$port" && mkdir -p "$dir/$port"
  redis-server --bind 127.0.0.1 --port "$port" --cluster-enabled yes \
    --cluster-config-file nodes.conf --dir "$dir/$port" --save '' --appendonly no \
    --daemonize yes --logfile "$dir/$port/redis.log" --pidfile "$dir/$port/redis.pid"
done
for port in $ports; do
  for _ in $(seq 100); do up "$port" && break; sleep 0.1; done
  up "$port" || { echo "redis node $port did not start" >&2; cat "$dir/$port/redis.log" >&2; exit 1; }
done

redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 \
  --cluster-replicas 0 --cluster-yes >/dev/null
for _ in $(seq 100); do state_ok && break; sleep 0.2; done
state_ok || { echo "redis cluster did not reach cluster_state:ok" >&2; exit 1; }
echo "redis cluster: up on $ports"
