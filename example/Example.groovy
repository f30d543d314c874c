// Builds the library's container, fetches a URL, runs a command, times the steps, then names a
// wro4j group by its content hash. Usage: Example.groovy [url]; without a url it serves one itself.
import com.caldazo.configuration.BaseConfiguration
import com.caldazo.configuration.Configuration
import com.caldazo.configuration.Log4jConfiguration
import com.caldazo.exec.Executable
import com.caldazo.picocontainer.*
import com.caldazo.util.Timing
import com.caldazo.wro4j.RenamingManagerFactory
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.ThreadPoolExecutor
import javax.servlet.FilterConfig
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils
import org.picocontainer.DefaultPicoContainer
import org.picocontainer.behaviors.Caching
import org.picocontainer.injectors.ProviderAdapter
import ro.isdc.wro.config.Context
import ro.isdc.wro.manager.factory.standalone.InjectableContextAwareManagerFactory
import ro.isdc.wro.manager.factory.standalone.StandaloneContext

// Groovy truth turns an empty args array into null, so with no argument the script starts its own
// server below.
String url = args ? args[0] : null
HttpServer server = null
if (!url) {
    // Port 0 lets the system pick a free port, and the second 0 asks for the default backlog.
    server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
    // A length of 0 in sendResponseHeaders sends a chunked body, which ends when withStream closes
    // the response stream.
    server.createContext('/') { it.sendResponseHeaders(200, 0); it.responseBody.withStream { it << 'Hello from the example' } }
    server.start()
    // The url is built from the port the server actually bound.
    url = "http://localhost:${server.address.port}/"
}

// Caching keeps one instance per component, so each getComponent call below gets the same
// HttpClient, executor and Timing.
def pico = new DefaultPicoContainer(new Caching())
// The instance is registered under the Configuration interface, so components that ask for that
// type get this one.
pico.addComponent(Configuration, new BaseConfiguration('example'))
pico.addComponent(Log4jConfiguration)
[new HttpClientProvider(), new ThreadPoolExecutorProvider(), new TimerProvider(), new TimingProvider()].each {
    // Each provider is passed both as the lifecycle strategy and as the provider, so pico.stop
    // hands what it provided back to the provider's stop.
    pico.addAdapter(new ProviderAdapter(it, it))
}
// The HttpClient and Timer come from the providers above, and the task is scheduled once the
// container starts.
pico.addComponent(PoolingClientConnectionManagerCloseExpiredTask)
pico.start()

Timing timing = pico.getComponent(Timing)
def response = pico.getComponent(HttpClient).execute(new HttpGet(url))
byte[] body = EntityUtils.toByteArray(response.entity)
println "GET $url: ${response.statusLine.statusCode}, ${body.length} bytes"
// Any method name on Timing records a step under that name, so this marks the time taken up to the
// fetch.
timing.fetched()

// Single quotes keep ${word} literal so that Executable fills it in, and bufferStdout keeps the
// output for get().
Executable command = new Executable('echo ${word}').substitute('word', 'hello').bufferStdout()
// The command runs on a pool thread rather than on the script's own thread.
pico.getComponent(ThreadPoolExecutor).execute(command)
println "command printed: ${command.get().output.toString().trim()}"
timing.executed()

// Stopping the container shuts the HttpClient's connection pool and logs the recorded Timing steps
// through the providers.
pico.stop()
// server is null when a url was given, and stop(0) returns without waiting for open exchanges.
server?.stop(0)

// The wro4j maven plugin's part: a standalone context, a request for the group, its output renamed.
def stub = { Class type, Map answers ->
    Proxy.newProxyInstance(type.classLoader, [type] as Class[], { proxy, method, methodArgs -> answers[method.name]?.call() } as InvocationHandler)
}
// This collects whatever the wro4j manager writes for the requested group.
def output = new ByteArrayOutputStream()
// A minimal blocking ServletOutputStream: every byte goes to output, isReady is always true and no
// write listener is used.
def servletOutput = new ServletOutputStream() {
    void write(int b) { output.write(b) }
    boolean isReady() { true }
    void setWriteListener(WriteListener listener) {}
}
// wro4j reads its settings from the thread's Context, so a standalone one must be set before the
// factory initializes.
Context.set(Context.standaloneContext())
def factory = new InjectableContextAwareManagerFactory(new RenamingManagerFactory())
File folder = new File('example')
// The groups come from example/wro.xml, and minimize: true asks for minimized output.
factory.initialize(new StandaloneContext(wroFile: new File(folder, 'wro.xml'), contextFolder: folder, minimize: true))
def manager = factory.create()
// A web context whose request URI names the group makes process() write /example.js into
// servletOutput; the stub proxies return null from every method missing from their maps.
Context.set(Context.webContext(stub(HttpServletRequest, [getRequestURI: { '/example.js' }]),
        stub(HttpServletResponse, [getOutputStream: { servletOutput }]), stub(FilterConfig, [:])))
manager.process()
// rename hashes the processed bytes, giving a name such as example-<40 hex digits>.js.
println "wro4j group example.js is written as ${manager.namingStrategy.rename('example.js', new ByteArrayInputStream(output.toByteArray()))}"
// This clears the thread's Context.
Context.unset()
