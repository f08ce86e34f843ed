// Stand-in for Paper's PluginMeta: the name and version that plugin.yml gives.
package io.papermc.paper.plugin.configuration

class PluginMeta(val name: String, val version: String)
