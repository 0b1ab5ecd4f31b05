/*
 * Lists the server environments that Settings maps to SRV names, mirror lists and local issue
 * pages; DynamicServerSelector looks each one up in those maps, and only the SRV map is checked
 * with containsKey first.
 */
package com.selsalix.marathonbet.mobile;

public enum Environment {
    // PROD
    PROD_COM,
    PROD_COUK,
    PROD_BY,
    PROD_ES,
    DEMO_COM,

    // PRE_PROD
    PREPROD_COM,
    PREPROD_COUK,
    PREPROD_BY,
    PREPROD_ES,

    // Test HTTP
    TEST1_HTTP,
    TEST2_HTTP,
    TEST3_HTTP,
    TEST4_HTTP,
    TEST5_HTTP,
    TEST6_HTTP,
    // Test HTTPS
    TEST1_HTTPS,
    TEST2_HTTPS,
    TEST3_HTTPS,
    TEST4_HTTPS,
    TEST5_HTTPS,
    TEST6_HTTPS,

    //Test
    TEST2_HTTPS_XSIBY,
    TEST4_HTTPS_XSIIT,

    // LOCAL
    LOCAL,
    LOCAL_MGAMES,

    // DEV
    DEV,
    DEV_MGAMES,

    // MGAMES
    PROD_COM_MGAMES,
    TEST8_MGAMES,

    // GICASMOB
    PROD_COUK_GICASMOB,
    TEST6_GICASMOB,
    TEST8_GICASMOB
}
