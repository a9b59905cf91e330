/*
 * Kinds of query a search event can report; only user input exists.
 */
package tv.vhx.api.analytics.bigpicture

enum class VxQueryType { UserInput }
