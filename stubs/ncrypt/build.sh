#!/usr/bin/env bash
# Builds the ncrypt stand-in (libncrypt.so) into stubs/ncrypt/build/; needs gcc and libssl-dev.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p build
gcc -shared -fPIC -O2 -Wall -Wextra -o build/libncrypt.so ncrypt.c -lcrypto
