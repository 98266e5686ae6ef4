/*
 * Holds string keys for four storage areas as mutable static fields.
 */
package com.misabex.helper;

public class SharingVar
{
    public static String CompanyHomePage = "company";
    public static String Network = "network";
    public static String Private = "user";
    public static String PublicShare = "public";

}
