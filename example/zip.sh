#!/usr/bin/env bash
# Zips each package folder into <name>.zip beside it, Component.groovy at the zip's root.
cd "$(dirname "$0")"
for p in db web; do rm -f $p.zip; (cd $p && jar cfM ../$p.zip .); done
