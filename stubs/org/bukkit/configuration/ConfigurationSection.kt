// Stand-in for Paper's configuration API: a YAML map, as snakeyaml reads it, with dotted paths.
package org.bukkit.configuration

class ConfigurationSection(private val values: Map<*, *>) {
    // "messages.prefix" walks into the messages section.
    private fun get(path: String): Any? =
        path.split('.').fold<String, Any?>(values) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun getConfigurationSection(path: String) = (get(path) as? Map<*, *>)?.let(::ConfigurationSection)

    // Only the top level is listed, as AuraJoin asks with deep = false.
    fun getKeys(deep: Boolean): Set<String> = values.keys.mapTo(linkedSetOf()) { it.toString() }

    fun getString(path: String, def: String?): String? = get(path)?.toString() ?: def

    // A value of the wrong type gives the default.
    fun getBoolean(path: String, def: Boolean) = get(path) as? Boolean ?: def

    fun getInt(path: String, def: Int) = (get(path) as? Number)?.toInt() ?: def

    fun getLong(path: String, def: Long) = (get(path) as? Number)?.toLong() ?: def

    fun getStringList(path: String) = (get(path) as? List<*>).orEmpty().filterNotNull().map { it.toString() }

    fun getMapList(path: String): List<Map<*, *>> = (get(path) as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
}
