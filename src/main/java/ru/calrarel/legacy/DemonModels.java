/*
 * Holds a fixed table of three named entries, each with a height, an x/z position and an ordered
 * list of model parts, where every part is paired with a string of four numbers. The records only
 * carry data, and nothing in this file reads or checks the table.
 */
package ru.calrarel.legacy;

final class DemonModels {
    /**
     * The four comma-separated values are kept as text, and each has a Java f suffix;
     * Float.parseFloat accepts that suffix, so a consumer can split on commas and parse each piece
     * as it stands.
     */
    record Part(String model, String q) {}
    /**
     * Height, x and z are plain doubles with no unit fixed here; the entries sit apart at x = -9,
     * x = 9 and z = 10, with heights 7.4, 8.6 and 8.2.
     */
    record Demon(String name, double height, double x, double z, Part[] parts) {}

    /**
     * Each part name is demon85_, then the entry name, then an index counting from 0. That gives
     * katenakh parts 0..10 (eleven), and gives gulfagor and vitelas parts 0..13 (fourteen each).
     * In every string the squares of the four values sum to about 1. For example, katenakh_0 is 0,
     * -0.7071068, 0, 0.7071068, and 0.7071068² + 0.7071068² ≈ 1.
     */
    static final Demon[] ALL = {
            new Demon("katenakh", 7.4, -9.0, 0.0, new Part[]{
                    new Part("demon85_katenakh_0", "0.0000000f,-0.7071068f,0.0000000f,0.7071068f"),
                    new Part("demon85_katenakh_1", "0.1530459f,-0.6903455f,-0.1530459f,0.6903455f"),
                    new Part("demon85_katenakh_2", "0.1949050f,-0.6797147f,-0.1949050f,0.6797147f"),
                    new Part("demon85_katenakh_3", "0.0861746f,-0.7018361f,-0.0861746f,0.7018361f"),
                    new Part("demon85_katenakh_4", "0.1590644f,-0.6889837f,-0.1590644f,0.6889837f"),
                    new Part("demon85_katenakh_5", "-0.0861746f,-0.7018361f,-0.0246777f,0.7066760f"),
                    new Part("demon85_katenakh_6", "-0.1530459f,-0.6903455f,0.1530459f,0.6903455f"),
                    new Part("demon85_katenakh_7", "-0.1949050f,-0.6797147f,0.1949050f,0.6797147f"),
                    new Part("demon85_katenakh_8", "-0.0861746f,-0.7018361f,0.0861746f,0.7018361f"),
                    new Part("demon85_katenakh_9", "-0.1590644f,-0.6889837f,0.1590644f,0.6889837f"),
                    new Part("demon85_katenakh_10", "-0.0246777f,-0.7066760f,-0.0861746f,0.7018361f"),
            }),
            new Demon("gulfagor", 8.6, 9.0, 0.0, new Part[]{
                    new Part("demon85_gulfagor_0", "0.0000000f,0.7071068f,0.0000000f,0.7071068f"),
                    new Part("demon85_gulfagor_1", "0.0616284f,0.7044160f,0.0616284f,0.7044160f"),
                    new Part("demon85_gulfagor_2", "-0.1650708f,0.6875694f,-0.1650708f,0.6875694f"),
                    new Part("demon85_gulfagor_3", "-0.2126311f,0.6743797f,-0.2126311f,0.6743797f"),
                    new Part("demon85_gulfagor_4", "-0.0616284f,0.7044160f,-0.0616284f,0.7044160f"),
                    new Part("demon85_gulfagor_5", "0.0431678f,0.7057879f,0.0431678f,0.7057879f"),
                    new Part("demon85_gulfagor_6", "0.2988362f,0.6408564f,-0.1227878f,0.6963642f"),
                    new Part("demon85_gulfagor_7", "0.1650708f,0.6875694f,0.1650708f,0.6875694f"),
                    new Part("demon85_gulfagor_8", "0.2126311f,0.6743797f,0.2126311f,0.6743797f"),
                    new Part("demon85_gulfagor_9", "-0.0431678f,0.7057879f,-0.0431678f,0.7057879f"),
                    new Part("demon85_gulfagor_10", "0.1227878f,0.6963642f,-0.2988362f,0.6408564f"),
                    new Part("demon85_gulfagor_11", "-0.1349223f,0.6941152f,0.1349223f,0.6941152f"),
                    new Part("demon85_gulfagor_12", "-0.1830127f,0.6830127f,0.1830127f,0.6830127f"),
                    new Part("demon85_gulfagor_13", "-0.2126311f,0.6743797f,0.2126311f,0.6743797f"),
            }),
            new Demon("vitelas", 8.2, 0.0, 10.0, new Part[]{
                    new Part("demon85_vitelas_0", "0.0000000f,0.0000000f,0.0000000f,1.0000000f"),
                    new Part("demon85_vitelas_1", "0.0000000f,0.0000000f,0.3826834f,0.9238795f"),
                    new Part("demon85_vitelas_2", "0.0000000f,0.0000000f,-0.1908090f,0.9816272f"),
                    new Part("demon85_vitelas_3", "0.0000000f,0.0000000f,-0.1736482f,0.9848078f"),
                    new Part("demon85_vitelas_4", "0.0000000f,0.0000000f,0.1045285f,0.9945219f"),
                    new Part("demon85_vitelas_5", "-0.0324280f,-0.0030975f,-0.0091375f,0.9994275f"),
                    new Part("demon85_vitelas_6", "-0.0296533f,-0.0136160f,-0.0022420f,0.9994650f"),
                    new Part("demon85_vitelas_7", "0.0000000f,0.0000000f,0.1908090f,0.9816272f"),
                    new Part("demon85_vitelas_8", "0.0000000f,0.0000000f,0.1736482f,0.9848078f"),
                    new Part("demon85_vitelas_9", "0.0000000f,0.0000000f,-0.1045285f,0.9945219f"),
                    new Part("demon85_vitelas_10", "0.0208543f,0.0024655f,0.0065031f,0.9997583f"),
                    new Part("demon85_vitelas_11", "0.0141273f,0.0121476f,0.0013307f,0.9998255f"),
                    new Part("demon85_vitelas_12", "-0.5735764f,0.0000000f,0.0000000f,0.8191520f"),
                    new Part("demon85_vitelas_13", "0.4055798f,0.4055798f,0.5792280f,0.5792280f"),
            })
    };
}
