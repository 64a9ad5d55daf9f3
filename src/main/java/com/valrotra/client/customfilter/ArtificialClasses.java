/*
 * Holds 129 empty, distinct nested classes, Art0 to Art128, and hands them out by index. The
 * holder is abstract with a private constructor, so it is never instantiated, and only getArt
 * reaches the table from outside. Each nested class has no members, so what a caller gets is a
 * distinct Class object, one per index.
 */
package com.valrotra.client.customfilter;

public abstract class ArtificialClasses {

	/**
	 * Every ArtN carries no fields or methods, so its class identity is its whole content. Being
	 * public and static, each can be named from other packages without an outer instance.
	 */
	public static class Art0 {
	}
	public static class Art1 {
	}
	public static class Art2 {
	}
	public static class Art3 {
	}
	public static class Art4 {
	}
	public static class Art5 {
	}
	public static class Art6 {
	}
	public static class Art7 {
	}
	public static class Art8 {
	}
	public static class Art9 {
	}
	public static class Art10 {
	}
	public static class Art11 {
	}
	public static class Art12 {
	}
	public static class Art13 {
	}
	public static class Art14 {
	}
	public static class Art15 {
	}
	public static class Art16 {
	}
	public static class Art17 {
	}
	public static class Art18 {
	}
	public static class Art19 {
	}
	public static class Art20 {
	}
	public static class Art21 {
	}
	public static class Art22 {
	}
	public static class Art23 {
	}
	public static class Art24 {
	}
	public static class Art25 {
	}
	public static class Art26 {
	}
	public static class Art27 {
	}
	public static class Art28 {
	}
	public static class Art29 {
	}
	public static class Art30 {
	}
	public static class Art31 {
	}
	public static class Art32 {
	}
	public static class Art33 {
	}
	public static class Art34 {
	}
	public static class Art35 {
	}
	public static class Art36 {
	}
	public static class Art37 {
	}
	public static class Art38 {
	}
	public static class Art39 {
	}
	public static class Art40 {
	}
	public static class Art41 {
	}
	public static class Art42 {
	}
	public static class Art43 {
	}
	public static class Art44 {
	}
	public static class Art45 {
	}
	public static class Art46 {
	}
	public static class Art47 {
	}
	public static class Art48 {
	}
	public static class Art49 {
	}
	public static class Art50 {
	}
	public static class Art51 {
	}
	public static class Art52 {
	}
	public static class Art53 {
	}
	public static class Art54 {
	}
	public static class Art55 {
	}
	public static class Art56 {
	}
	public static class Art57 {
	}
	public static class Art58 {
	}
	public static class Art59 {
	}
	public static class Art60 {
	}
	public static class Art61 {
	}
	public static class Art62 {
	}
	public static class Art63 {
	}
	public static class Art64 {
	}
	public static class Art65 {
	}
	public static class Art66 {
	}
	public static class Art67 {
	}
	public static class Art68 {
	}
	public static class Art69 {
	}
	public static class Art70 {
	}
	public static class Art71 {
	}
	public static class Art72 {
	}
	public static class Art73 {
	}
	public static class Art74 {
	}
	public static class Art75 {
	}
	public static class Art76 {
	}
	public static class Art77 {
	}
	public static class Art78 {
	}
	public static class Art79 {
	}
	public static class Art80 {
	}
	public static class Art81 {
	}
	public static class Art82 {
	}
	public static class Art83 {
	}
	public static class Art84 {
	}
	public static class Art85 {
	}
	public static class Art86 {
	}
	public static class Art87 {
	}
	public static class Art88 {
	}
	public static class Art89 {
	}
	public static class Art90 {
	}
	public static class Art91 {
	}
	public static class Art92 {
	}
	public static class Art93 {
	}
	public static class Art94 {
	}
	public static class Art95 {
	}
	public static class Art96 {
	}
	public static class Art97 {
	}
	public static class Art98 {
	}
	public static class Art99 {
	}
	public static class Art100 {
	}
	public static class Art101 {
	}
	public static class Art102 {
	}
	public static class Art103 {
	}
	public static class Art104 {
	}
	public static class Art105 {
	}
	public static class Art106 {
	}
	public static class Art107 {
	}
	public static class Art108 {
	}
	public static class Art109 {
	}
	public static class Art110 {
	}
	public static class Art111 {
	}
	public static class Art112 {
	}
	public static class Art113 {
	}
	public static class Art114 {
	}
	public static class Art115 {
	}
	public static class Art116 {
	}
	public static class Art117 {
	}
	public static class Art118 {
	}
	public static class Art119 {
	}
	public static class Art120 {
	}
	public static class Art121 {
	}
	public static class Art122 {
	}
	public static class Art123 {
	}
	public static class Art124 {
	}
	public static class Art125 {
	}
	public static class Art126 {
	}
	public static class Art127 {
	}
	public static class Art128 {
	}

	/**
	 * Element n is ArtN.class, in order from Art0 to Art128, so the array has 129 entries and
	 * valid indexes run from 0 to 128. The array is private, so callers reach it only through
	 * getArt. A new nested class becomes reachable only if it is also appended here, which keeps
	 * each index equal to the number in the name.
	 */
	private static Class[] arts = new Class[] { Art0.class, Art1.class, Art2.class, Art3.class, Art4.class, Art5.class, Art6.class, Art7.class, Art8.class, Art9.class, Art10.class, Art11.class,
			Art12.class, Art13.class, Art14.class, Art15.class, Art16.class, Art17.class, Art18.class, Art19.class, Art20.class, Art21.class, Art22.class, Art23.class, Art24.class, 
			Art25.class, Art26.class, Art27.class, Art28.class, Art29.class, Art30.class, Art31.class, Art32.class, Art33.class, Art34.class, Art35.class, Art36.class, Art37.class, 
			Art38.class, Art39.class, Art40.class, Art41.class, Art42.class, Art43.class, Art44.class, Art45.class, Art46.class, Art47.class, Art48.class, Art49.class, Art50.class, 
			Art51.class, Art52.class, Art53.class, Art54.class, Art55.class, Art56.class, Art57.class, Art58.class, Art59.class, Art60.class, Art61.class, Art62.class, Art63.class, 
			Art64.class, Art65.class, Art66.class, Art67.class, Art68.class, Art69.class, Art70.class, Art71.class, Art72.class, Art73.class, Art74.class, Art75.class, Art76.class, 
			Art77.class, Art78.class, Art79.class, Art80.class, Art81.class, Art82.class, Art83.class, Art84.class, Art85.class, Art86.class, Art87.class, Art88.class, Art89.class, 
			Art90.class, Art91.class, Art92.class, Art93.class, Art94.class, Art95.class, Art96.class, Art97.class, Art98.class, Art99.class, Art100.class, Art101.class, Art102.class, 
			Art103.class, Art104.class, Art105.class, Art106.class, Art107.class, Art108.class, Art109.class, Art110.class, Art111.class, Art112.class, Art113.class, Art114.class, 
			Art115.class, Art116.class, Art117.class, Art118.class, Art119.class, Art120.class, Art121.class, Art122.class, Art123.class, Art124.class, Art125.class, Art126.class, 
			Art127.class, Art128.class };

	/**
	 * Maps an index straight to its class with no range check. getArt(0) returns Art0.class and
	 * getArt(128) returns Art128.class, while a negative index, or 129 and above, throws
	 * ArrayIndexOutOfBoundsException. The array is assigned only at class initialization, so the
	 * same index gives the same Class object on every call.
	 */
	public static Class<?> getArt(int n) {
		return arts[n];
	}

	/**
	 * This is the only constructor and it is private, so together with abstract it keeps the
	 * holder from being created or subclassed outside this class.
	 */
	private ArtificialClasses() {
	}
}
