#!/usr/bin/env bash
# Installs, when missing, and starts what the module needs on this machine: PostgreSQL from
# Debian's packages with the module's databases, and the model services stand-in
# (stubs/model-service.js) on localhost:$MODEL_STUB_PORT. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
OCP_DB_USER="${OCP_DB_USER:-ocp}"
OCP_DB_PASSWORD="${OCP_DB_PASSWORD:-ocp}"
MODEL_STUB_PORT="${MODEL_STUB_PORT:-18089}"
DATABASES="${OCP_DB_NAME:-ocp_ai} ocp_ai_test"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v node >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql nodejs >/dev/null
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
pg_lsclusters -h | while read -r version cluster _ status _; do
    [ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start
done

psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }
if [ -z "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = '$OCP_DB_USER'")" ]; then
    psql_admin -c "CREATE ROLE $OCP_DB_USER LOGIN PASSWORD '$OCP_DB_PASSWORD'"
fi
for db in $DATABASES; do
    if [ -z "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
        psql_admin -c "CREATE DATABASE $db OWNER $OCP_DB_USER"
    fi
done

if ! curl -sf "http://localhost:$MODEL_STUB_PORT/v1/models" >/dev/null; then
    mkdir -p target
    MODEL_STUB_PORT="$MODEL_STUB_PORT" nohup node stubs/model-service.js >target/model-service.log 2>&1 &
    for _ in $(seq 50); do
        curl -sf "http://localhost:$MODEL_STUB_PORT/v1/models" >/dev/null && break
        sleep 0.2
    done
fi
echo "PostgreSQL and the model services stand-in are up (stand-in on port $MODEL_STUB_PORT)"
