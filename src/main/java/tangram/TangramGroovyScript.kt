/*
 * Base class for Groovy scripts that exposes the DATE and SYS helpers and the Num class as script
 * properties.
 */
package tangram

import groovy.lang.Script

abstract class TangramGroovyScript : Script() {

    val DATE = tangram.DATE
    val SYS = tangram.SYS
    val NUM = Num::class.java

    fun info() {
        println("Hi, I am Tangram-Groovy script ${this.javaClass.name}")
    }


}
