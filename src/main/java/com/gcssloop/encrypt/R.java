package com.gcssloop.encrypt;

public final class R {
    private R(){}


    public static final class string{

        public final static int app_name = 2131755060;

        private string(){}
    }
}
