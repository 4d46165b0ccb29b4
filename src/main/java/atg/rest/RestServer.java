/*
 * Builds the REST module by hand and serves it through Jetty. start creates each component and
 * connects the shared configuration, filtering and security managers. It chains four pipeline
 * servlets, head to security to bean to repository, and all four use the same transaction manager.
 * Each component is registered in a new Nucleus under the path that request URLs name, and the
 * services are started in a fixed order. A proxy servlet then forwards every request under the
 * REST context root to the head servlet. main reads an optional port argument and blocks until the
 * server stops.
 */
package atg.rest;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.nucleus.ServiceMap;
import atg.repository.RepositoryItem;
import atg.rest.filtering.FilteringManager;
import atg.rest.input.JSONInputCustomizer;
import atg.rest.input.XMLInputCustomizer;
import atg.rest.output.JSONOutputCustomizer;
import atg.rest.output.XMLOutputCustomizer;
import atg.rest.processor.BeanProcessor;
import atg.rest.processor.RepositoryProcessor;
import atg.rest.processor.RestSecurityProcessor;
import atg.rest.resolver.RestResolver;
import atg.rest.security.RestSecurityManager;
import atg.rest.servlet.HeadRestServlet;
import atg.rest.servlet.RestPipelineServlet;
import atg.rest.servlet.RestProxyServlet;
import atg.security.SecurityConfiguration;
import atg.xml.XMLFile;
import atg.xml.tools.XMLToolsFactory;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the REST service: creates the components of the module in the global Nucleus,
 * joins them into the servlet pipeline, starts them and serves the pipeline over HTTP
 * under the context /rest.
 */
public class RestServer
  {
  //-------------------------------------
  public static void main(String[] pArgs) throws Exception
    {
    // The first argument, if present, is the port; with no arguments the server listens on 8080.
    // Integer.parseInt throws NumberFormatException for non-numeric text, so a bad argument ends
    // main before anything is built.
    int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8080;
    // join blocks the main thread until the Jetty server stops.
    start(port).join();
    }

  //-------------------------------------
  /**
   * Creates, registers and starts the components, then starts Jetty on the given port
   * (0 picks a free one).
   *
   * @return the running server
   */
  public static Server start(int pPort) throws Exception
    {
    Nucleus nucleus = new Nucleus();
    RestConfiguration configuration = new RestConfiguration();
    TransactionManagerImpl transactionManager = new TransactionManagerImpl();
    RestResolver resolver = new RestResolver();
    JSONOutputCustomizer jsonOutput = new JSONOutputCustomizer();
    XMLOutputCustomizer xmlOutput = new XMLOutputCustomizer();
    JSONInputCustomizer jsonInput = new JSONInputCustomizer();
    XMLInputCustomizer xmlInput = new XMLInputCustomizer();
    FilteringManager filteringManager = new FilteringManager();
    RestSecurityManager securityManager = new RestSecurityManager();
    RestSecurityProcessor securityProcessor = new RestSecurityProcessor();
    BeanProcessor beanProcessor = new BeanProcessor();
    RepositoryProcessor repositoryProcessor = new RepositoryProcessor();
    HeadRestServlet headServlet = new HeadRestServlet();
    RestPipelineServlet securityServlet = new RestPipelineServlet();
    RestPipelineServlet beanServlet = new RestPipelineServlet();
    RestPipelineServlet repositoryServlet = new RestPipelineServlet();
    GSARepository repository = new GSARepository();

    // Customizers are keyed by format name, and JSON is the default in both directions. The tests
    // choose XML output with atg-rest-output=xml.
    ServiceMap outputCustomizers = new ServiceMap();
    outputCustomizers.put("json", jsonOutput);
    outputCustomizers.put("xml", xmlOutput);
    ServiceMap inputCustomizers = new ServiceMap();
    inputCustomizers.put("json", jsonInput);
    inputCustomizers.put("xml", xmlInput);
    configuration.setDefaultOutputCustomizer(jsonOutput);
    configuration.setOutputCustomizers(outputCustomizers);
    configuration.setDefaultInputCustomizer(jsonInput);
    configuration.setInputCustomizers(inputCustomizers);
    configuration.setDefaultComponentResolver(resolver);
    configuration.setFilteringManager(filteringManager);
    configuration.setRestSecurityManager(securityManager);
    configuration.setTransactionManager(transactionManager);

    // The filtering and security managers share one XMLToolsFactory, and each is given its own XML
    // resource path. The tests change a manager's file list and call doStartService again so that
    // the new files are read.
    XMLToolsFactory xmlTools = new XMLToolsFactory();
    filteringManager.setConfigurationFiles(new XMLFile[] {
      new XMLFile("/atg/rest/filtering/filteringConfiguration.xml") });
    filteringManager.setXMLToolsFactory(xmlTools);
    securityManager.setRestSecurityDefinitionFiles(new XMLFile[] {
      new XMLFile("/atg/rest/security/restSecurityConfiguration.xml") });
    securityManager.setSecurityConfiguration(new SecurityConfiguration());
    securityManager.setXMLToolsFactory(xmlTools);

    // The security processor is given the same security manager that the configuration holds.
    securityProcessor.setRestSecurityManager(securityManager);
    securityProcessor.setAllowAccessForUnsecuredRepository(true);
    // Each pipeline servlet hands the request to its next servlet, so the order is head, security,
    // bean, repository. The repository servlet gets no next servlet and ends the chain. The bean
    // and repository servlets receive their required path prefixes from the RestPipelineServlet
    // constants.
    headServlet.setNextServlet(securityServlet);
    headServlet.setTransactionManager(transactionManager);
    securityServlet.setRestProcessor(securityProcessor);
    securityServlet.setNextServlet(beanServlet);
    securityServlet.setTransactionManager(transactionManager);
    beanServlet.setRequiredServletPrefix(RestPipelineServlet.BEAN_SERVLET_PATH);
    beanServlet.setRestProcessor(beanProcessor);
    beanServlet.setNextServlet(repositoryServlet);
    beanServlet.setTransactionManager(transactionManager);
    repositoryServlet.setRequiredServletPrefix(RestPipelineServlet.REPOSITORY_SERVLET_PATH);
    repositoryServlet.setRestProcessor(repositoryProcessor);
    repositoryServlet.setTransactionManager(transactionManager);

    // The memory repository gets one item type, user, with login and email strings, an Integer
    // age, a multi-valued list of string tags and a manager that refers to another repository
    // item. The tests create users through /repository/atg/repository/MemoryRepository/user.
    GSAItemDescriptor user = repository.addItemDescriptor("user", null);
    user.addProperty("login", String.class);
    user.addProperty("email", String.class);
    user.addProperty("age", Integer.class);
    user.addMultiValuedProperty("tags", String.class);
    user.addProperty("manager", RepositoryItem.class);

    // These paths are the ones the URLs name, so a request to /bean/atg/rest/Configuration reaches
    // the configuration. The proxy also finds the head servlet by its path here.
    // SessionConfirmation is registered by class as a session component, not as a shared instance.
    nucleus.addComponent("/atg/rest/Configuration", configuration);
    nucleus.addComponent("/atg/dynamo/transaction/TransactionManager", transactionManager);
    nucleus.addComponent("/atg/rest/resolver/RestResolver", resolver);
    nucleus.addComponent("/atg/rest/output/JSONOutputCustomizer", jsonOutput);
    nucleus.addComponent("/atg/rest/output/XMLOutputCustomizer", xmlOutput);
    nucleus.addComponent("/atg/rest/input/JSONInputCustomizer", jsonInput);
    nucleus.addComponent("/atg/rest/input/XMLInputCustomizer", xmlInput);
    nucleus.addComponent("/atg/rest/filtering/FilteringManager", filteringManager);
    nucleus.addComponent("/atg/rest/security/RestSecurityManager", securityManager);
    nucleus.addSessionComponent("/atg/rest/SessionConfirmation", SessionConfirmation.class);
    nucleus.addComponent("/atg/rest/processor/RestSecurityProcessor", securityProcessor);
    nucleus.addComponent("/atg/rest/processor/BeanProcessor", beanProcessor);
    nucleus.addComponent("/atg/rest/processor/RepositoryProcessor", repositoryProcessor);
    nucleus.addComponent("/atg/rest/servlet/HeadRestServlet", headServlet);
    nucleus.addComponent("/atg/rest/servlet/RestSecurityServlet", securityServlet);
    nucleus.addComponent("/atg/rest/servlet/RestBeanServlet", beanServlet);
    nucleus.addComponent("/atg/rest/servlet/RestRepositoryServlet", repositoryServlet);
    nucleus.addComponent("/atg/repository/MemoryRepository", repository);

    // Services start in argument order, with the repository last. The first ServiceException ends
    // start before the Jetty server is created. The transaction manager is not in this list.
    startServices(configuration, resolver, jsonOutput, xmlOutput, jsonInput, xmlInput,
                  filteringManager, securityManager, securityProcessor, beanProcessor,
                  repositoryProcessor, headServlet, securityServlet, beanServlet,
                  repositoryServlet, repository);

    Server server = new Server(pPort);
    // SESSIONS turns on HTTP sessions, which the session component needs; the tests carry the
    // session cookie between calls.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath(RestPipelineServlet.REST_CONTEXT_ROOT);
    // One RestProxyServlet takes every path under the context root. Its proxiedServlet init
    // parameter holds the Nucleus path of the head servlet.
    ServletHolder proxy = new ServletHolder(new RestProxyServlet());
    proxy.setInitParameter("proxiedServlet", "/atg/rest/servlet/HeadRestServlet");
    context.addServlet(proxy, "/*");
    server.setHandler(context);
    // start returns once Jetty is running, and the caller gets the server to join or stop.
    server.start();
    return server;
    }

  //-------------------------------------
  private static void startServices(GenericService... pServices) throws ServiceException
    {
    // doStartService is called on each service in turn. A failure stops the loop, and the services
    // already started stay started.
    for (GenericService service : pServices) {
      service.doStartService();
    }
    }
  }
