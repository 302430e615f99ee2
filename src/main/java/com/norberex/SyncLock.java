package com.norberex;

// Lock object for camera frame processing

final class SyncLock
{
  
}
