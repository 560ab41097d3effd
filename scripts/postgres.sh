#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages if absent, starts it, and creates the role and database of
# home/etc/db.properties (with the right to create databases, which the tests use). Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
props=home/etc/db.properties
prop() { sed -n "s/^$1=//p" "$props" | tr -d '\r'; }
url=$(prop url); user=$(prop username); password=$(prop password)
db=${url##*/}; db=${db%%\?*}

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
    pg_createcluster "$version" main
fi
pg_ctlcluster "$version" main start >/dev/null 2>&1 || true
for _ in $(seq 1 30); do
    pg_isready -q -h localhost && break
    sleep 1
done

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
if [ -z "$(as_postgres "-c \"SELECT 1 FROM pg_roles WHERE rolname = '$user'\"")" ]; then
    as_postgres "-c \"CREATE ROLE \\\"$user\\\" LOGIN CREATEDB PASSWORD '$password'\""
fi
if [ -z "$(as_postgres "-c \"SELECT 1 FROM pg_database WHERE datname = '$db'\"")" ]; then
    as_postgres "-c \"CREATE DATABASE \\\"$db\\\" OWNER \\\"$user\\\"\""
fi
echo "PostgreSQL $version is running; database $db, role $user"
