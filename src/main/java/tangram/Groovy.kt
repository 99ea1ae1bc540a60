package tangram

import groovy.lang.Binding
import groovy.lang.GroovyShell
import java.io.File
import org.codehaus.groovy.control.CompilerConfiguration

/**
 * Runs a Groovy script file with sql and data bound; scripts extend TangramGroovyScript.
 */
class Groovy {

    @JvmOverloads
    fun executeFile(fileName: String, sql: SQLconn, dataIn: Any? = null): Any? {
        val binding = Binding()
        binding.setVariable("sql", sql)
        binding.setVariable("data", dataIn)
        val config = CompilerConfiguration()
        // Each call compiles the file anew with TangramGroovyScript as its base class. The
        // script's last value is returned.
        config.scriptBaseClass = TangramGroovyScript::class.java.name
        return GroovyShell(javaClass.classLoader, binding, config).evaluate(File(fileName))
    }
}
