package com.taptap.antiaddiction;

public final class R {
}
