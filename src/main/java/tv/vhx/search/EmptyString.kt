/*
 * Shared constant used as the starting query of each search data source factory.
 */
package tv.vhx.search

internal const val emptyString = ""
