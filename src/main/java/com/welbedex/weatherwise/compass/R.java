package com.welbedex.weatherwise.compass;

public final class R {
  private R() {}
}
