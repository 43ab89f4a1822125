/*
 * Converts the Dart apiParams map into the key-sorted TreeMap that the SDK config takes. Only
 * String keys with non-null values are kept, and each value is narrowed to a number or a string; a
 * non-map input gives an empty map.
 */
package com.velberix.qcloud.flutter.q_cloud_soe

import java.util.TreeMap

object SoeApiParamsCodec {

  /**
   * 将 Dart 侧 `Map<String, dynamic>` 转为 TAI `apiParams` 所需的 [TreeMap]。
   */
  fun treeMapFromFlutter(raw: Any?): TreeMap<String, Any?> {
    val tree = TreeMap<String, Any?>()
    if (raw is Map<*, *>) {
      for ((key, value) in raw) {
        if (key is String && value != null) {
          tree[key] = coerceValue(value)
        }
      }
    }
    return tree
  }

  /**
   * Int, Long, Double and String values pass through and Float widens to Double. For example, true
   * becomes 1, and a nested list becomes its toString() text.
   */
  private fun coerceValue(v: Any): Any {
    if (v is Int || v is Long || v is Double) {
      return v
    }
    if (v is Float) {
      return v.toDouble()
    }
    if (v is Boolean) {
      return if (v) 1 else 0
    }
    if (v is String) {
      return v
    }
    return v.toString()
  }
}
