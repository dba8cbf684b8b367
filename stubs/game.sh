#!/bin/sh
# Stand-in for the game's executable (UDK.exe, UDK.com), a host program that is not rebuilt:
# it records the arguments it was started with in game.log beside it, and prints them.
echo "$(date '+%F %T') started with: $*" | tee -a "$(dirname "$0")/game.log"
