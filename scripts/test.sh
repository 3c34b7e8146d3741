#!/usr/bin/env bash
# Builds the module and runs all its tests, after starting what they need.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B test "$@"
