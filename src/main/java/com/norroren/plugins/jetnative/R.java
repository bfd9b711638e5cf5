package com.norroren.plugins.jetnative;

public final class R {

  private R() {}

}
