#!/usr/bin/env bash
# Starts the app: the backend stand-in on 127.0.0.1, then the launcher screen under Robolectric,
# printed and, where native graphics load, pictured in target/screenshots/.
cd "$(dirname "$0")/.."
if mvn -B -q test -Dtest=AppStartPicture -Dsurefire.failIfNoSpecifiedTests=false; then exit 0; fi
echo "Native graphics could not load here: showing the first screen without a picture."
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
