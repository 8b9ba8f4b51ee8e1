package com.fenlerix.wifip2p.cams;

public interface Consts {
}
