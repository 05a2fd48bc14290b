/*
 * STREAM is the only kind of player.
 */
package com.drarovik.flute;

/**
 * How tracks are played.
 */
enum PlayerType
{
  STREAM
}
