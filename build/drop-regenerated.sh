#!/usr/bin/env bash
# kapt writes again the Dagger/Hilt classes that the project keeps in src/main/dagger; the kept
# copies are compiled, so kapt's copies of exactly those files are deleted.
set -euo pipefail
cd "$(dirname "$0")/.."
cd src/main/dagger
find . -name '*.java' | while read -r f; do rm -f "../../../target/generated-sources/kapt/compile/$f"; done
