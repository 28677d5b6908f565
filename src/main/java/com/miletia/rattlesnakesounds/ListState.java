package com.miletia.rattlesnakesounds;

/**
 * Paging state shared by the app's lists.
 */
public final class ListState {
	public static boolean isLoading;
	public static int currentPage;

	private ListState() {
	}
}
