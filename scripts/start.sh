#!/usr/bin/env bash
# Starts the module with what it needs, on the settings of src/main/resources/application.yml.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B -q spring-boot:run
