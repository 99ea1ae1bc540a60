/*
 * Renders a FreeMarker template, named relative to the classpath folder /templates, with the given
 * data map, and returns the output as text.
 */
package tangram

import freemarker.template.Configuration
import java.io.StringWriter

/**
 * FreeMarker templates from the classpath folder /templates.
 */
object HTML {

    private val config = Configuration(Configuration.VERSION_2_3_34).apply {
        setClassForTemplateLoading(HTML::class.java, "/templates")
        defaultEncoding = "UTF-8"
    }

    @JvmStatic
    fun process(data: Map<String, Any?>, template: String): String =
        StringWriter().also { config.getTemplate(template).process(data, it) }.toString()
}
