/*
 * Servlet filter that authenticates HTTP requests by a certificate taken from a request header or,
 * when SOAP processing is on, from the SOAP header in the body, and then authorizes the caller
 * through one Context built in init. init turns the filter parameters into allow and deny sets,
 * authorization file lists and flags, hands them to the Context and completes it; destroy releases
 * it, and a later request that reaches the check gets a 500. doFilter resolves the client address,
 * validates the certificate against it, records the client app id, user id and an authenticated
 * flag as request attributes, and forwards to the chain. Authentication and authorization failures
 * get error headers and a body in the REST/XML, SOAP or REST/JSON format fixed at init.
 */
package syrenia.servlet.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.NamespaceContext;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import syrenia.filter.CommonLogic;
import syrenia.filter.RequestInterface;
import syrenia.filter.yca.YCAFilterLogic;
import syrenia.security.yca.Cert;
import syrenia.security.yca.Context;
import syrenia.security.yca.YCACertFormatErrorException;
import syrenia.security.yca.YCAException;
import syrenia.security.yca.YCAExpiredCertException;
import syrenia.security.yca.YCAIncompleteCertException;
import syrenia.security.yca.YCAInvalidAddressException;
import syrenia.security.yca.YCAInvalidSignatureException;
import syrenia.security.yca.YCAUnauthorizedAppIdException;
import syrenia.security.yca.YCAUnauthorizedUserIdException;
import syrenia.security.yca.YCAUnsupportedVersionException;
import syrenia.servlet.EnvCheckingFilterConfig;
import syrenia.servlet.FilterChainInvoker;
import syrenia.servlet.SyreNiaHttpServletRequestWrapper;

/**
 * Yahoo Certificate Authentication
 *
 *
 * parameters: yca.authz.list      comma-separate list of filenames, contents: appids
 *             yca.userids.authz.list   comma-separate list of filenames, contents: userids
 *             yca.trustedips.authz.list   comma-separate list of filenames, contents: ip
 *             yca.authz.list.check.interval    interval to check files for updates
 *             yca.allowAny                  allow any appid to get through (no checking)
 *             yca.trustedAppId              server appid
 *
 * registers request  attribute syrenia.servlet.filter.YCAFilter.client.appId set to the appId of the client
 * registers request  attribute syrenia.servlet.filter.YCAFilter.client.userId set to the userId of the client
 *
 */
public class YCAFilter extends YCAFilterLogic implements Filter {

   private static final Logger logger = Logger.getLogger(YCAFilter.class);

   /**
    * Set to TRUE only after a certificate passes validateAll; every other path that forwards the
    * request (disabled, skipped method, loopback, optional, trusted IP) sets it to FALSE.
    */
   public static final String REQUEST_ATTRIBUTE_AUTHENTICATED = "syrenia.servlet.filter.YCAFilter.authenticated";
   public static final String REQUEST_ATTRIBUTE_CLIENT_APP_ID = "syrenia.servlet.filter.YCAFilter.client.appId";
   public static final String REQUEST_ATTRIBUTE_CLIENT_USER_ID = "syrenia.servlet.filter.YCAFilter.client.userId";
   /**
    * Set to TRUE only when a request with no certificate is let through because its address maps
    * to an app id in the trusted-IP lists.
    */
   public static final String REQUEST_ATTRIBUTE_TRUSTED_IP = "syrenia.servlet.filter.YCAFilter.trustedip";

   /**
    * Base directory against which initFileList resolves each comma-separated authorization list; a
    * subclass can point elsewhere by overriding getAuthzFilesDirectory.
    */
   private static final File AUTHZ_FILES_DIRECTORY = new File("/home/y/conf/syrenia_servlet_filters/yca-authorization");

   /**
    * Built and completed once in init and shared by all request threads; destroy releases and
    * nulls it, and doFilter answers 500 while it is null.
    */
   private Context yca_ctx;
   private boolean soapProcessing;
   /**
    * When true, a request without a certificate is forwarded unauthenticated instead of going
    * through the trusted-IP lookup.
    */
   private boolean optional;
   private boolean disabled = false;
   /**
    * When true, a loopback client that sends a parseable certificate skips validation; requests
    * without a certificate are not affected.
    */
   private boolean whitelistLocalhost = false;
   /**
    * App ids handed to validateAll together with the client address.
    */
   private Set<String> proxyAppIds = new HashSet<String>();
   /**
    * Proxy addresses handed to getRemoteAddress when the client address is resolved.
    */
   private Set<String> proxyIps = new HashSet<String>();
   /**
    * Held trimmed and uppercased, so the exact equals tests in the error senders match.
    */
   private String ycaDefaultOutputFormat;
   /**
    * Decides per HTTP method whether the filter runs at all.
    */
   private MethodBasedLimiter methodBasedLimiter = new MethodBasedLimiter();

   public YCAFilter() {
	  super();
      // Inherited flag; the one-argument getRemoteAddress override passes it on along with
      // proxyIps.
      enableRemoteSNATIPCheck = true;
   }

   public void init(FilterConfig filterConfig) throws ServletException {

	  // Wrapped before any parameter is read, so every lookup below goes through the wrapper.
	  filterConfig = EnvCheckingFilterConfig.wrap(filterConfig);

      // Hands the config and the yca prefix to the IP-checking helper before this filter reads its
      // own parameters.
      IPCheckingFilterHelper.init(this, filterConfig, "yca");

      // Boolean.parseBoolean gives false for a missing or non-"true" value, so each of these flags
      // defaults to false.
      disabled = Boolean.parseBoolean(filterConfig.getInitParameter("yca.disabled"));
      optional = Boolean.parseBoolean(filterConfig.getInitParameter("yca.optional"));
      whitelistLocalhost = Boolean.parseBoolean(filterConfig.getInitParameter("yca.whitelistLocalhost"));
      soapProcessing = Boolean.parseBoolean(filterConfig.getInitParameter("yca.soap.processing"));
	  ycaDefaultOutputFormat = filterConfig.getInitParameter("yca.default.output.format");

      CommonLogic.initializeCollection(logger, filterConfig.getInitParameter("yca.proxy.trusted.ips"), proxyIps, "yca.proxy.trusted.ips");
      if (logger.isDebugEnabled()) {
    	  logger.debug("Proxy IPs: "+proxyIps);
      }

      CommonLogic.initializeCollection(logger, filterConfig.getInitParameter("yca.proxy.appid"), proxyAppIds, "yca.proxy.appid");
      if (logger.isDebugEnabled()) {
    	  logger.debug("Proxy appids: "+proxyAppIds);
      }

	  // Trimming and uppercasing first means " rest/json " becomes "REST/JSON" and passes; any
	  // value other than the three formats aborts init.
	  if (ycaDefaultOutputFormat != null) {
		  ycaDefaultOutputFormat = ycaDefaultOutputFormat.trim().toUpperCase();

		  if ( !("REST/XML".equalsIgnoreCase(ycaDefaultOutputFormat)) && !("SOAP".equalsIgnoreCase(ycaDefaultOutputFormat)) && !("REST/JSON".equalsIgnoreCase(ycaDefaultOutputFormat)) ) {
			 throw new ServletException("if yca.default.output.format is specified it must be \"REST/XML\" (default, if not specified) or \"SOAP\" or \"REST/JSON\"");
		  }
	  } else {
		  // No parameter means REST/XML error bodies.
		  ycaDefaultOutputFormat="REST/XML";
	  }

      methodBasedLimiter.init(filterConfig);

      // Allow and deny sets for app ids and user ids, each filled from its comma-separated
      // parameter.
      Set<String> allowedAppIds = new HashSet<String>();
      CommonLogic.initializeCollection(logger, filterConfig.getInitParameter("yca.appid.allow"), allowedAppIds, "yca.appid.allow");

      Set<String> deniedAppIds = new HashSet<String>();
      CommonLogic.initializeCollection(logger, filterConfig.getInitParameter("yca.appid.deny"), deniedAppIds, "yca.appid.deny");

      Set<String> allowedUserIds = new HashSet<String>();
      CommonLogic.initializeCollection(logger,filterConfig.getInitParameter("yca.userids.allow"), allowedUserIds, "yca.userids.allow");

      Set<String> deniedUserIds = new HashSet<String>();
      CommonLogic.initializeCollection(logger,filterConfig.getInitParameter("yca.userids.deny"), deniedUserIds, "yca.userids.deny");

      String appIdAuthzList = filterConfig.getInitParameter("yca.authz.list");

      String userAuthzList = filterConfig.getInitParameter("yca.userids.authz.list");
	  String trustedIpAuthzList=filterConfig.getInitParameter("yca.trustedips.authz.list");

      List<File> appIdAuthzFiles = new ArrayList<File>();
      List<File> usersAuthzFiles = new ArrayList<File>();
      List<File> trustedIpAuthzFiles = new ArrayList<File>();
      // Stays null unless an app id or user list is configured and the interval parameter is
      // present.
      Long authzFilesCheckInterval = null;

      // Each list parameter is resolved to files under the authorization directory; a null
      // parameter leaves its list empty as far as this method passes it on.
      YCAFilterLogic.initFileList(getAuthzFilesDirectory(), userAuthzList, usersAuthzFiles);
      YCAFilterLogic.initFileList(getAuthzFilesDirectory(), appIdAuthzList, appIdAuthzFiles);
      YCAFilterLogic.initFileList(getAuthzFilesDirectory(), trustedIpAuthzList, trustedIpAuthzFiles);


      // Only the app id and user lists enable the interval; a trusted-IP list alone leaves it
      // null. A non-numeric value throws NumberFormatException out of init.
      if (userAuthzList != null || appIdAuthzList != null) {
         String checkIntervalValue = filterConfig.getInitParameter("yca.authz.list.check.interval");
         if (checkIntervalValue != null) {
            authzFilesCheckInterval = Long.parseLong(checkIntervalValue);
         }
      }

      // allowAny wins over an explicit allow list, which is cleared; with neither, only a warning
      // is logged and init still succeeds.
      boolean allowAnyAppIds = Boolean.parseBoolean(filterConfig.getInitParameter("yca.allowAny"));
      if (allowAnyAppIds && allowedAppIds.size()>0) {
         logger.info("yca.allowAny=true and allowedAppIds is not empty, allowedAppIds list will be ignored, and any appid will be allowed");
         allowedAppIds.clear();
      } else if(!allowAnyAppIds && allowedAppIds.size()<=0) {
         logger.warn("yca.allowAny=false and allowedAppIds is empty, No requests will be allowed");
      }

      // Null when the parameter is absent; passed to the Context as is.
      String trustedAppId = filterConfig.getInitParameter("yca.trustedAppId");

      // Everything is set on the Context before complete() is called; a YCAException is wrapped so
      // the container fails the filter's init.
      try {
         yca_ctx = new Context();
         yca_ctx.allowedAppIds(allowedAppIds);
         yca_ctx.deniedAppIds(deniedAppIds);
         yca_ctx.allowedUserIds(allowedUserIds);
         yca_ctx.deniedUserIds(deniedUserIds);
         yca_ctx.appIdFiles(appIdAuthzFiles);
         yca_ctx.userIdFiles(usersAuthzFiles);
         yca_ctx.trustedIpFiles(trustedIpAuthzFiles);
         yca_ctx.authzFilesCheckInterval(authzFilesCheckInterval);
         yca_ctx.allowAnyAppId(allowAnyAppIds);
         yca_ctx.trustedAppId(trustedAppId);

	 yca_ctx.complete();

      } catch (YCAException e) {
         throw new ServletException("Unable to init yca " + e.getMessage(), e);
      }
   }

   /**
    * Overridable so the authorization files can be read from another directory.
    */
   protected File getAuthzFilesDirectory() {
      return AUTHZ_FILES_DIRECTORY;
   }

   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                        FilterChain filterChain) throws IOException, ServletException {
      // Casts to the HTTP types and wraps the chain in an invoker, so the protected overload can
      // also be driven with another invoker.
      doFilter(new FilterChainInvoker.ServletFilterChainInvoker(filterChain), (HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse);
   }

   protected void doFilter(FilterChainInvoker filterChainInvoker, HttpServletRequest _request, HttpServletResponse response) throws IOException, ServletException {
      if (logger.isDebugEnabled()) {
    	  logger.debug("THREADID:"+Thread.currentThread().getId()+" _request.getRemoteAddr() before wrap: " + _request.getRemoteAddr());
      }
      SyreNiaHttpServletRequestWrapper request = SyreNiaHttpServletRequestWrapper.wrap(_request);

      // Checked before the null-context test, so a disabled filter forwards requests even if init
      // never completed.
      if (disabled || ! methodBasedLimiter.shouldRunFor(request.getMethod())) {
         request.setAttribute(REQUEST_ATTRIBUTE_AUTHENTICATED, Boolean.FALSE);
         filterChainInvoker.invoke(request, response);
         return;
      }

      if (yca_ctx==null) {
         logger.error("YCA uninitialized");
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      // All header values are joined; for values "abc" and "def" the builder holds "abc, def, ".
      StringBuilder certStringBuilder = new StringBuilder();
      Enumeration<String> headers = request.getHeaders("Yahoo-App-Auth");
      if (headers != null) {
         while (headers.hasMoreElements()) {
	    certStringBuilder.append(headers.nextElement()).append(", ");
	 }
      }
      String certString = null;
      if (certStringBuilder.length() > 0) {
          // Drops the trailing ", ", turning "abc, def, " into "abc, def"; with no header values
          // certString stays null.
          certString = certStringBuilder.subSequence(0, certStringBuilder.length()-2).toString();
      }

      if(logger.isDebugEnabled()) {
    	  logger.debug(new StringBuilder().append("THREADID:").
    			  					   append(Thread.currentThread().getId()).
    			  					   append(" received yca cert in header ").
    			  					   append("Yahoo-App-Auth").
    			  					   append(" : ").
    			  					   append(certString).
    			  					   toString());
      }
      if(certString != null) {
    	  certString = certString.trim();
      }

      //-- For SOAP requests the body is parsed to fetch the cert from the SOAP header.
      //-- The body is buffered and attached again to the request passed down the chain,
      //-- so it reaches the application unaltered.
      ServletRequest chainRequest = request;
      // The block reads the whole body into memory, so it only runs for SOAP content types.
      if(soapProcessing) {
         try {
            String contentType = request.getContentType();
            // Falls back to the raw header under two spellings when getContentType gives nothing.
            if(contentType == null || contentType.trim().length() <= 0) {
               contentType = request.getHeader("content-type");
            }
            if(contentType == null || contentType.trim().length() <=0) {
               contentType = request.getHeader("Content-Type");
            }
            if(logger.isDebugEnabled()) {
               logger.debug("contentType: " + contentType);
            }
            // The prefix test is case-sensitive; "text/xml; charset=utf-8" matches, "Text/XML"
            // does not.
            if(contentType != null && (contentType.startsWith("text/xml") || contentType.startsWith("application/soap+xml"))) {
               // Chunk size for reads and initial buffer capacity; the buffer grows, so bodies of
               // any size are read fully.
               final int BUF_SIZE = 25600;
               ByteArrayOutputStream output = new ByteArrayOutputStream(BUF_SIZE);
               InputStream input = request.getInputStream();
               byte[] buffer = new byte[BUF_SIZE];
               int n;
               while((n = input.read(buffer)) != -1) {
                  output.write(buffer, 0, n);
               }
               // The same bytes are used twice: once to parse the cert, once to replay the body
               // downstream.
               byte[] array = output.toByteArray();
               String soapCertString = getCertSoap(new ByteArrayInputStream(array));
               if(soapCertString != null) {
                  soapCertString = soapCertString.trim();
               }
               // Header and SOAP certificates must agree when both are present; a mismatch is
               // answered with code 81.
               if(soapCertString != null  && certString != null && !soapCertString.equals(certString)) {
            	   if(logger.isDebugEnabled()) {
                       logger.debug("Sending soap yca error");
                   }
                   sendYCAAuthError(response, request, certString, "81");
                   return;
               }
               // The header certificate takes precedence; the SOAP one is used only when the
               // header was absent.
               if(certString == null) {
                  certString = soapCertString;
               }
               final ByteArrayInputStream requestInputStream = new ByteArrayInputStream(array);
               // HttpServletRequestWrapper delegates attributes to the wrapped request, so
               // attributes set on request later are visible through chainRequest.
               chainRequest = new HttpServletRequestWrapper(request){
                  // The two flags let a caller take either the reader or the stream but not both,
                  // as the servlet API requires.
                  private boolean usingReader = false;
                  private boolean usingStream = false;
                  private ServletInputStream stream =   new ServletInputStream() {
                     @Override
                     public int read() throws IOException {
                        return requestInputStream.read();
                     }
                  };
                  // InputStreamReader without a charset decodes with the platform default charset.
                  private BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                  @Override
                  public BufferedReader getReader() throws IOException {
                     if(!usingStream) {
                        usingReader = true;
                        return reader;
                     } else {
                        throw new IllegalStateException("getInputStream() has already been called for this request");
                     }
                  }
                  @Override
                  public ServletInputStream getInputStream() throws IOException {
                     if(!usingReader) {
                        usingStream = true;
                        return stream;
                     } else {
                        throw new IllegalStateException("getReader() has already been called for this request");
                     }
                  }
               };
            }
         } catch(IOException e) {
            // Reached on body read errors or when the SAX reader cannot be created; parse errors
            // themselves are swallowed in getCertSoap.
            logger.error("error processing, soap message", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
         } catch(SAXException e) {
            logger.error("error processing, soap message", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
         }
      }

      // Resolved after SOAP processing, so a SOAP mismatch is answered before the address is
      // looked at.
      InetAddress remoteAddress = getRemoteAddress(request, proxyIps);

      if (remoteAddress == null) {
    	  if(logger.isDebugEnabled()){
    	   	logger.debug("Remote address is null");
    	  }
          // A missing address is answered with code 83, the same code as an address that does not
          // match the certificate.
          sendYCAAuthError(response, request, certString, "83");
          return;
      }
      
      if (certString != null && certString.trim().length() > 0) {

    	 certString = certString.trim();

         Cert ycert = null;

         try {
            try {
               // A certificate that cannot be parsed yields a 500 rather than an authentication
               // error body.
               ycert = new Cert(certString);
            } catch (YCAException e) {
               logger.error("THREADID:"+Thread.currentThread().getId()+" could not create YCA certificate from cert string: " + certString, e);
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
               return;
            }

            // Runs after parsing, so a malformed certificate from loopback still gets a 500 before
            // this shortcut applies.
            if (whitelistLocalhost && remoteAddress.isLoopbackAddress()){
                if(logger.isDebugEnabled()) {
                	logger.debug("skipping yca for localhost");
                }
                request.setAttribute(REQUEST_ATTRIBUTE_AUTHENTICATED, Boolean.FALSE);
                filterChainInvoker.invoke((HttpServletRequest)chainRequest, response);
                return; // skip yca checks and just forward to the app
            }

            try {
               // Returns the client app id checked against the address and proxy app ids; each
               // validation failure arrives as one of the exceptions caught below.
               String clientAppId = yca_ctx.validateAll(ycert, new InetAddress[] {remoteAddress}, proxyAppIds);
               String clientUserId = ycert.getUserId();

               if(logger.isDebugEnabled()) {
                  logger.debug("THREADID:"+Thread.currentThread().getId() + " YWS_YCA_CLIENT: " + clientAppId);
               }

               // A blank app id counts as a failed authentication with code 80 even though no
               // exception was thrown.
               if (clientAppId == null || clientAppId.trim().length() <= 0) {
                  sendYCAAuthError(response, request, certString, "80");
                  return;
               }

               request.setAttribute(REQUEST_ATTRIBUTE_CLIENT_APP_ID, clientAppId);

               // The user id attribute is set only when the certificate carries one.
               if (clientUserId!= null) {
                  if(logger.isDebugEnabled()) {
                     logger.debug("THREADID:"+Thread.currentThread().getId() + " YWS_YCA_USERID: " + clientUserId);
                  }
                  request.setAttribute(REQUEST_ATTRIBUTE_CLIENT_USER_ID, clientUserId);
               }

               if(logger.isDebugEnabled()) {
                  logger.debug("THREADID:"+Thread.currentThread().getId() + " YWS_YCA_ORIGINATOR: " + ycert.getOriginatorAppid());
               }

               // Set only here, after every check has passed and the app id attribute is in place.
               request.setAttribute(REQUEST_ATTRIBUTE_AUTHENTICATED, Boolean.TRUE);
               filterChainInvoker.invoke((HttpServletRequest)chainRequest, response);

            } catch (YCAExpiredCertException ex) {
                // Each failure gets its own code; incomplete and malformed certificates share 85,
                // and both unauthorized cases share 87 but use the authorization response (403 for
                // REST) instead of the authentication one (401).
                logger.error("YCA exception received certifcate expired", ex);
                sendYCAAuthError(response, request, certString, "86");
                return;
            } catch (YCAInvalidAddressException ex) {
                logger.error("THREADID:"+Thread.currentThread().getId()+" YCA exception received address does not match address of certifcate", ex);
                sendYCAAuthError(response, request, certString, "83");
                return;
            } catch (YCAInvalidSignatureException ex) {
                logger.error("YCA exception received certifcate expired", ex);
                sendYCAAuthError(response, request, certString, "82");
                return;
            } catch (YCAIncompleteCertException ex) {
                logger.error("YCA exception received certifcate incomplete", ex);
                sendYCAAuthError(response, request, certString, "85");
                return;
            } catch (YCACertFormatErrorException ex) {
                logger.error("YCA exception received certifcate format is not valid", ex);
                sendYCAAuthError(response, request, certString, "85");
                return;
            } catch (YCAUnsupportedVersionException ex) {
                logger.error("YCA exception received certifcate version not supported", ex);
                sendYCAAuthError(response, request, certString, "84");
                return;
            } catch (YCAUnauthorizedAppIdException ex) {
                logger.error("Client appId "+ex.getClientAppId()+" is not authorized", ex);
                sendYCAAuthzError(response, request, certString, "87");
                return;
            } catch (YCAUnauthorizedUserIdException ex) {
                logger.error("Client userId "+ex.getUserId()+" with AppId: "+ex.getClientAppId()+" is not authorized", ex);
                sendYCAAuthzError(response, request, certString, "87");
                return;
            } catch (YCAException ex) {
                // Any other YCAException is answered with a plain 500 and no error headers.
                logger.error("unknown YCA exception received validating host", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
         } finally {
            // Runs on every exit once the certificate was built, including after the chain
            // returns.
            if (null != ycert) {
               ycert.close();
            }
         }

      } else {
    	  // Reached when no certificate was found in the header or the SOAP body, or it was blank.
    	  if(optional) {
	          request.setAttribute(REQUEST_ATTRIBUTE_AUTHENTICATED, Boolean.FALSE);
	          filterChainInvoker.invoke((HttpServletRequest)chainRequest, response);
	      } else {
	    	  try {
		    	   // Returns the app id mapped to the client address, or null when the address is
		    	   // not in the trusted-IP lists.
		    	   String clientAppId = yca_ctx.isTrustedIp(new InetAddress[] {remoteAddress});
		    	   if (null != clientAppId) {
		    		   // An app id that is not allowed throws here; the catch below logs it and
		    		   // the request falls through to the code 80 error.
		    		   yca_ctx.validateClientAppId(clientAppId);

				    request.setAttribute(REQUEST_ATTRIBUTE_CLIENT_APP_ID, clientAppId);
		                    // Authenticated stays FALSE while the trusted-IP attribute is TRUE, so
		                    // downstream code can tell an IP-trusted caller from a certificate
		                    // holder.
		                    request.setAttribute(REQUEST_ATTRIBUTE_AUTHENTICATED, Boolean.FALSE);
				    request.setAttribute(REQUEST_ATTRIBUTE_TRUSTED_IP, Boolean.TRUE);

		                    filterChainInvoker.invoke((HttpServletRequest)chainRequest, response);

		                    return;
		    	   }
                  } catch (YCAException e) {
	        	  logger.info("Yca error checking trustedIp", e);
                  }
			// Reached when the address is not trusted or the trusted-IP check threw; certString is
			// null or blank here.
			sendYCAAuthError(response, request, certString, "80");
	      }
      }
   }

   /**
    * Package-private access to the shared Context.
    */
   Context getContext() throws YCAException {
	   return yca_ctx;
   }

   private String getCertSoap(final InputStream inputStream) throws SAXException, IOException{
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // the body comes from the client, so external entities and DTDs are not resolved
      disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
      disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
      disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
      // The handler records the key it finds in the SOAP header while the body is parsed.
      YCAFilterLogic.SoapHeaderContentHandler handler = new YCAFilterLogic.SoapHeaderContentHandler();
      reader.setContentHandler(handler);
      try {
    	  // Parse errors are ignored, so a truncated or non-XML body returns whatever key the
    	  // handler held, possibly null.
    	  reader.parse(new InputSource(inputStream));
      } catch (SAXException e) {
         // this isn't a problem
      }
      // Null when the body held no key.
      return handler.getKey();
   }

   /**
    * A parser that does not support a feature keeps working with its own setting.
    */
   private void disableFeature(XMLReader reader, String feature) {
      try {
         reader.setFeature(feature, false);
      } catch (SAXException e) {
         // feature not supported by this parser
      }
   }


   /**
    * Authentication failures: error headers first, then a body in the configured format, with 401
    * for both REST formats.
    */
   private void sendYCAAuthError(HttpServletResponse response, HttpServletRequest request, String cert, String errorcode) throws IOException {
           addErrorHeaders( response, cert, errorcode);
           if("REST/XML".equals(ycaDefaultOutputFormat)) {
               authFailRestXml(response, request);
           } else if("SOAP".equals(ycaDefaultOutputFormat)) {
               authFailSoap(response, request);
           } else if("REST/JSON".equals(ycaDefaultOutputFormat)) {
               authFailRestJson(response, request, errorcode);
           }
   }

   /**
    * Authorization failures: same headers as sendYCAAuthError, but REST bodies go out with 403.
    */
   private void sendYCAAuthzError(HttpServletResponse response, HttpServletRequest request, String cert, String errorcode) throws IOException {
           addErrorHeaders( response, cert, errorcode);
           if("REST/XML".equals(ycaDefaultOutputFormat)) {
               authzFailRestXml(response, request);
           } else if("SOAP".equals(ycaDefaultOutputFormat)) {
               authzFailSoap(response, request);
           } else if("REST/JSON".equals(ycaDefaultOutputFormat)) {
               authzFailRestJson(response, request,errorcode);
           }
   }

   private void addErrorHeaders(HttpServletResponse response, String cert, String errorcode) throws IOException {
    	   // The error-class header value is derived from the code by generateErrorHeader.
    	   response.setHeader("Yahoo-Error-Class", YCAFilterLogic.generateErrorHeader(errorcode) );
           if(logger.isDebugEnabled()) {
            	logger.debug("added header: "+ YCAFilterLogic.generateErrorHeader(errorcode));
           }
           // Echoes back the certificate the client sent, which can be null when none was found.
           response.setHeader("Yahoo-App-Auth-Error-Cert", cert);
           if(logger.isDebugEnabled()) {
               logger.debug("added header: Yahoo-App-Auth-Error-Cert: " + cert);
           }
   }

   private void authFailRestJson(HttpServletResponse response, HttpServletRequest request, String errorcode) throws IOException {
	   sendContent(response, request, "application/json", HttpServletResponse.SC_UNAUTHORIZED, YCAFilterLogic.formatJsonResponse(errorcode));
   }

   private void authFailRestXml(HttpServletResponse response, HttpServletRequest request) throws IOException {
	   sendContent(response, request, "text/xml", HttpServletResponse.SC_UNAUTHORIZED, "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<Message>Service Requires Authentication</Message>");
   }

   private void authFailSoap(HttpServletResponse response, HttpServletRequest request) throws IOException {
	   sendSoapFault(response, request, "Service Requires Authentication");
   }

   private void authzFailRestJson(HttpServletResponse response, HttpServletRequest request, String errorcode) throws IOException {
           sendContent(response, request, "application/json", HttpServletResponse.SC_FORBIDDEN, YCAFilterLogic.formatJsonResponse(errorcode));
   }

   private void authzFailRestXml(HttpServletResponse response, HttpServletRequest request) throws IOException {
           sendContent(response, request, "text/xml", HttpServletResponse.SC_FORBIDDEN, "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\n<Message>User Is Not Authorized</Message>");
   }

   private void authzFailSoap(HttpServletResponse response, HttpServletRequest request) throws IOException {
           sendSoapFault(response, request, "User Not Authorized");
   }

   /**
    * SOAP failures go out with status 200 and a Client fault whose faultstring is msg.
    */
   private void sendSoapFault(HttpServletResponse response, HttpServletRequest request, String msg) throws IOException {

	   String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                         "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
            		     "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode>\n" +
                         "<faultstring>" + msg + "</faultstring>\n" +
            		     "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";

	   sendContent(response, request, "text/xml", HttpServletResponse.SC_OK, content);
   }

   /**
    * Sets type and status for every method; HEAD requests get no body and no content length.
    */
   private void sendContent(HttpServletResponse response, HttpServletRequest request, String contentType, int status, String content) throws IOException {

	   response.setContentType(contentType);
	   response.setStatus(status);
	   if ( ! "HEAD".equalsIgnoreCase(request.getMethod())) {
		  // Content length is the byte count of content in the platform default charset.
		  response.setContentLength(content.getBytes().length);
		  response.getWriter().print(content);
		  response.getWriter().flush();
	   }
   }

   /**
    * Releasing and nulling the Context makes later requests that reach the check get a 500; a
    * second call does nothing.
    */
   public void destroy() {
      if (null != yca_ctx) {
         yca_ctx.release();
         yca_ctx = null;
      }
   }

   //override the IP filter method to use proxyIps
   public InetAddress getRemoteAddress(RequestInterface request) throws IOException {
	   // doFilter calls the two-argument form directly; this override adds the
	   // enableRemoteSNATIPCheck flag set in the constructor.
	   return getRemoteAddress(request, proxyIps, enableRemoteSNATIPCheck);
   }

   /**
    * Namespace contexts bound to the SOAP 1.1 and SOAP 1.2 envelope namespaces, one pair per
    * filter instance.
    */
   NamespaceContext SOAP11_NSnamespaceContext = new SOAPYCANamespaceContext("http://schemas.xmlsoap.org/soap/envelope/");
   NamespaceContext SOAP12_NSnamespaceContext = new SOAPYCANamespaceContext("http://www.w3.org/2003/05/soap-envelope");
}
