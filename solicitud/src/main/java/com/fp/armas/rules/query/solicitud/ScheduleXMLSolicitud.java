/*
 * Runs as a startup singleton with a timer that turns approved requests awaiting payment into
 * invoice XML files and records each one in an audit table. At start-up, crearManager builds one
 * EntityManagerFactory, which every timer run then uses. On each run, generarXMLs checks an on/off
 * parameter and creates a timestamped output folder. It selects up to 105 approved requests and,
 * for each person, runs a detail query whose columns sacarFactura reads by position. For each row
 * it writes the XML with the DOM helpers, advances the control centre's invoice sequence and
 * inserts the file content into TARMINVOICEHISTORY.
 */
package com.fp.armas.rules.query.solicitud;

import com.fp.common.logger.APPLogger;
import com.fp.persistence.commondb.data.SessionData;
import com.fp.persistence.commondb.data.ThreadFacade;
import com.fp.persistence.pgeneral.gene.TgeneParameters;
import com.fp.persistence.pgeneral.gene.TgeneParametersKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.logging.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Startup
@Singleton
public class ScheduleXMLSolicitud {
	private final Logger LOG = Logger.getLogger(ScheduleXMLSolicitud.class.getName());
	/**
	 * Built once in crearManager and shared by all timer runs; each run opens and closes its own
	 * EntityManager from it.
	 */
	private EntityManagerFactory emf;
	
	/**
	 * Uses the persistence unit "local1", with the Hibernate config file overridden to
	 * hibernateFlipMapping.cfg.xml. The null check keeps the factory from being rebuilt.
	 */
	@PostConstruct
	private void crearManager() {
		try {
			if (emf == null) {
				Map<String, Object> configOverrides = new HashMap<String, Object>();
				configOverrides.put("hibernate.ejb.cfgfile", "hibernateFlipMapping.cfg.xml");
				emf = Persistence.createEntityManagerFactory("local1", configOverrides);
			}
			
			// Registers session data for company 1 with ThreadFacade, marked as non-EJB.
			SessionData sessionData = new SessionData();
			sessionData.setCompany(1);
			sessionData.setIsEjb(false);
			ThreadFacade.setSaveRequest(sessionData);
		} catch (Exception e) {
			// Errors are only logged, so if the factory cannot be built, emf stays null and each
			// timer run fails inside generarXMLs' own catch block.
			APPLogger.getLogger().error(e);
		}
	}

	/**
	 * Builds a text element with crearElemento and appends it as the last child of padre, so call
	 * order fixes element order in the XML.
	 */
	public void crearAgregarHijo(Document doc, Element padre, String nombreElemento, String textoElemento) {
		Element hijo = crearElemento(doc, nombreElemento, textoElemento);
		/* Agregamos el elemento al padre */
		agregarHijoPadre(doc, padre, hijo);
	}

	/**
	 * setAttributeNode replaces any existing attribute of the same name on the element.
	 */
	public void crearAtributo(Document doc, Element elemento, String nombreAtributo, String valorAtributo) {
		Attr attr = doc.createAttribute(nombreAtributo);
		attr.setValue(valorAtributo);
		elemento.setAttributeNode(attr);
	}

	public void crearAgregarHijoAtributo(Document doc, Element padre, String nombreElemento, String textoElemento, String nombreAtributo,
			String textoAtributo) {
		Element hijo = crearElemento(doc, nombreElemento, textoElemento);
		crearAtributo(doc, hijo, nombreAtributo, textoAtributo);
		/* Agregamos el elemento al padre */
		agregarHijoPadre(doc, padre, hijo);
	}

	/**
	 * setTextContent replaces any children with a single text node holding textoElemento.
	 */
	public Element crearElemento(Document doc, String nombreElemento, String textoElemento) {
		Element elemento1 = doc.createElement(nombreElemento);
		elemento1.setTextContent(textoElemento);
		return elemento1;
	}

	public Element crearElementoSinTexto(Document doc, String nombreElemento) {
		return doc.createElement(nombreElemento);
	}

	/**
	 * appendChild adds hijo after existing children; doc is not used here.
	 */
	public void agregarHijoPadre(Document doc, Element padre, Element hijo) {
		padre.appendChild(hijo);
	}
	
	/**
	 * Genera el XML de la factura en carpetaBase y devuelve la ruta absoluta del archivo.
	 * @throws Exception
	 */
	public String sacarFactura(Object[] facturaObj, String rucComaco, String sequ, File carpetaBase, TgeneParameters custodio) throws Exception {
		// facturaObj must follow the column order of the detail query in generarXMLs: 1
		// NUMEROSOLICITUD, 4 VALORTRAMITEARMAS, 5 VALORCUSTODIOS, 6 VALORAPAGAR, 7 ID type, 9
		// name, 10 identification, 11 address, 12 mail, 21 city, 22 phone, 23 SERVICIO, 24
		// NUMEROCUSTODIOS, 25 PUNTOFACTURACION, 26 NUMERODIASCUSTODIOS.
		String noDisponible = "";
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();  
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();  
	      
		Document doc = docBuilder.newDocument();
		Element factura = doc.createElement("factura"); 
		doc.appendChild(factura);
		
		crearAgregarHijo(doc, factura, "ruc", rucComaco);
		crearAgregarHijo(doc, factura, "secuencia", sequ);
		
		// Hyphens are stripped from the billing point, e.g. "001-002" becomes "001002"; null
		// columns fall back to noDisponible throughout.
		String serie = facturaObj[25] != null ? facturaObj[25].toString().replace("-", "") : noDisponible;
		crearAgregarHijo(doc, factura, "serie", serie);
		
		// The invoice date is the time of generation, not a date from the request.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		String fechaEmision = sdf.format(Calendar.getInstance().getTime());
		crearAgregarHijo(doc, factura, "fecha", fechaEmision);
		
		String tipoDocumento = facturaObj[7] != null ? facturaObj[7].toString() : noDisponible;
		String nombre = facturaObj[9] != null ? facturaObj[9].toString() : noDisponible;
		String identificacion = facturaObj[10] != null ? facturaObj[10].toString() : noDisponible;
		crearAgregarHijo(doc, factura, "tipoIdComprador", tipoDocumento);
		crearAgregarHijo(doc, factura, "razonSocialComprador", nombre);
		crearAgregarHijo(doc, factura, "identificacionComprador", identificacion);
		
		String direccionDomicilio = facturaObj[11] != null ? facturaObj[11].toString() : noDisponible;
		String mail =  facturaObj[12] != null ? facturaObj[12].toString().contains(",") ? facturaObj[12].toString().split(",")[0].trim() : facturaObj[12].toString().trim() : noDisponible;
		String valorAPagar = facturaObj[6] != null ? facturaObj[6].toString() : noDisponible;
		crearAgregarHijo(doc, factura, "direccionComprador", direccionDomicilio);
		crearAgregarHijo(doc, factura, "totalSinImpuestos", valorAPagar.toString());
		crearAgregarHijo(doc, factura, "totalDescuento", "0.00");
		
		String impuesto = "IVA";
		// The totals carry two IVA entries: one at porcentajeIVA (0) with the full amount to pay
		// as base, and one at "12" with base "0.00".
		int porcentajeIVA = 0;
		Element impuestoTotal = crearElementoSinTexto(doc, "impuestoTotal");
		Element totalImpuesto1 = crearElementoSinTexto(doc, "totalImpuesto");
		Element totalImpuesto2 = crearElementoSinTexto(doc, "totalImpuesto");
		crearAgregarHijo(doc, totalImpuesto1, "codigo", impuesto);
		crearAgregarHijo(doc, totalImpuesto1, "Porcentaje", porcentajeIVA + "");
		crearAgregarHijo(doc, totalImpuesto1, "baseImponible", valorAPagar.toString());
		crearAgregarHijo(doc, totalImpuesto2, "codigo", impuesto);
		crearAgregarHijo(doc, totalImpuesto2, "Porcentaje", "12");
		crearAgregarHijo(doc, totalImpuesto2, "baseImponible", "0.00");
		agregarHijoPadre(doc, impuestoTotal, totalImpuesto1);
		agregarHijoPadre(doc, impuestoTotal, totalImpuesto2);
		agregarHijoPadre(doc, factura, impuestoTotal);
		
		crearAgregarHijo(doc, factura, "totalFactura", valorAPagar.toString());
		
		// SERVICIO is split as code-description, e.g. "A1-Permiso" gives code "A1" and description
		// "Permiso"; with more hyphens, only the second part is used as description.
		String[] servicio = facturaObj[23] != null ? facturaObj[23].toString().split("-") : null;
		String codigoPrincipal =servicio != null ? servicio[0].toString() : "";
		String descripcion = servicio != null ? servicio[1].toString() : "";
		int cantidad = 1;
		// The first detail line is the procedure fee (column 4), with quantity 1, so its line
		// total equals its unit price.
		Double precioUnitario = Double.valueOf(facturaObj[4].toString()).isNaN() ? 0d : Double.valueOf(facturaObj[4].toString()); 
		Double precioTotalSinImpuestos = precioUnitario * cantidad; 
		
		Element detalles = crearElementoSinTexto(doc, "detalles");
		Element detalle1 = crearElementoSinTexto(doc, "detalle");
		crearAgregarHijo(doc, detalle1, "codigoPrincipal", codigoPrincipal);
		crearAgregarHijo(doc, detalle1, "descripcion", descripcion);
		crearAgregarHijo(doc, detalle1, "cantidad", cantidad + "");
		crearAgregarHijo(doc, detalle1, "precioUnitario", precioUnitario.toString());
		crearAgregarHijo(doc, detalle1, "descuento", "0.00");
		crearAgregarHijo(doc, detalle1, "precioTotalSinImpuesto", precioTotalSinImpuestos.toString());

		Element impuestoItem = crearElementoSinTexto(doc, "impuestoItem");
		Element impuestoDetalle = crearElementoSinTexto(doc, "impuesto");
		crearAgregarHijo(doc, impuestoDetalle, "impuesto", impuesto);
		crearAgregarHijo(doc, impuestoDetalle, "Porcentaje", porcentajeIVA + "");
		crearAgregarHijo(doc, impuestoDetalle, "baseImponible", precioTotalSinImpuestos + "");
		
		agregarHijoPadre(doc, impuestoItem, impuestoDetalle);
		
		agregarHijoPadre(doc, detalle1, impuestoItem);
		
		agregarHijoPadre(doc, detalles, detalle1);
		
		/*
		 * SE AGREGAN LOS CUSTODIOS COMO SEGUNDO DETALLE
		 */
		
		if(facturaObj[5] != null && !Double.valueOf(facturaObj[5].toString()).isNaN() && Double.valueOf(facturaObj[5].toString()) > 0 ) {
			// Reached only when VALORCUSTODIOS is present, is a number and is above zero; the
			// custodian charge then becomes a second detalle under the same detalles element.
			Element detalle2 = crearElementoSinTexto(doc, "detalle");
			
			// The item code is the integer part of the parameter's numeric value, e.g. 12.0
			// becomes "12".
			String codigoPrincipal2 = custodio.getNumbervalue().toString().contains(".") ? custodio.getNumbervalue().toString().split("\\.")[0] : custodio.getNumbervalue().toString(); 
		    
			int numeroDias 			= facturaObj[26] != null ? Integer.parseInt(facturaObj[26].toString()) : 1;
			int numeroCustodios 	= facturaObj[24] != null ? Integer.parseInt(facturaObj[24].toString()) : 1;
			// The parameter's text is used as a format pattern, with the number of custody days as
			// its argument; days and custodian count default to 1 when null.
			String descripcion2 	= String.format(custodio.getTextvalue(), numeroDias);
			// The unit price spreads the whole custody charge over the custodian count, e.g. 30.0
			// over 3 custodians gives 10.0, while the line total stays 30.0.
			Double precioUnitario2 	= Double.parseDouble(facturaObj[5].toString())/numeroCustodios; 
			Double precioTotalSinImpuestos2 = Double.parseDouble(facturaObj[5].toString());
			
			crearAgregarHijo(doc, detalle2, "codigoPrincipal", codigoPrincipal2);
			crearAgregarHijo(doc, detalle2, "descripcion", descripcion2);
			crearAgregarHijo(doc, detalle2, "cantidad", numeroCustodios + "");
			crearAgregarHijo(doc, detalle2, "precioUnitario", precioUnitario2.toString());
			crearAgregarHijo(doc, detalle2, "descuento", "0.00");
			crearAgregarHijo(doc, detalle2, "precioTotalSinImpuesto", precioTotalSinImpuestos2.toString());
			
			Element impuestoItem2 = crearElementoSinTexto(doc, "impuestoItem");
			Element impuestoDetalle2 = crearElementoSinTexto(doc, "impuesto");
			
			crearAgregarHijo(doc, impuestoDetalle2, "impuesto", impuesto);
			crearAgregarHijo(doc, impuestoDetalle2, "Porcentaje", porcentajeIVA + "");
			crearAgregarHijo(doc, impuestoDetalle2, "baseImponible",precioTotalSinImpuestos2.toString());
			
			agregarHijoPadre(doc, impuestoItem2, impuestoDetalle2);
			
			agregarHijoPadre(doc, detalle2, impuestoItem2);
			
			agregarHijoPadre(doc, detalles, detalle2);

		}
		
		/*
		 * AGREGANDO DETALLES AL PADRE FACTURA
		 */		
		agregarHijoPadre(doc, factura, detalles);
		
		Element pagos = crearElementoSinTexto(doc, "pagos");
		Element pago = crearElementoSinTexto(doc, "pago");
		
		// A single payment entry with form "EF" for the full VALORAPAGAR.
		String formaPago = "EF";
		String totalPagar = valorAPagar.toString();
		crearAgregarHijo(doc, pago, "formaPago", formaPago);
		crearAgregarHijo(doc, pago, "total", totalPagar);
		
		agregarHijoPadre(doc, pagos, pago);
		
		/*
		 * AGREGANDO PAGOS AL PADRE FACTURA
		 */	
		agregarHijoPadre(doc, factura, pagos);
		
		
		String telefonoFijo = facturaObj[22] != null ? facturaObj[22].toString() : noDisponible;
		// Only the part after the first hyphen is kept, e.g. "02-2345678" gives "2345678".
		if(telefonoFijo.contains("-")) {
			telefonoFijo = telefonoFijo.split("-")[1];
		}
		
		String ciudad = facturaObj[21] != null ? facturaObj[21].toString() : noDisponible;
		
		
		Element infoAdicional = crearElementoSinTexto(doc, "infoAdicional");		
		crearAgregarHijoAtributo(doc, infoAdicional, "campoAdicional", mail , "nombre", "Mail");
		crearAgregarHijoAtributo(doc, infoAdicional, "campoAdicional", telefonoFijo , "nombre", "Telefono");
		crearAgregarHijoAtributo(doc, infoAdicional, "campoAdicional", ciudad , "nombre", "Ciudad");
		
		agregarHijoPadre(doc, factura, infoAdicional);
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();            
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		// The file is named after NUMEROSOLICITUD, so a second row with the same request number in
		// the same folder overwrites the earlier file. The absolute path returned is what
		// generarXMLs reads back for the audit.
		File facturaFile = new File(carpetaBase, String.format("%s.xml", facturaObj[1].toString()));
		StreamResult result = new StreamResult(facturaFile);
		transformer.transform(source, result);
		return facturaFile.getAbsolutePath();
	}
	
	/**
	 * Appends "\n" after every line, including the last, so a file without a trailing newline
	 * gains one. FileReader uses the platform default charset.
	 */
	public String obtenerContenidoArchivo(String archivo) throws FileNotFoundException, IOException{
    	StringBuilder sb = new StringBuilder();
    	
        FileReader f = new FileReader(archivo);
        BufferedReader b = new BufferedReader(f);
        String cadena;
        while((cadena = b.readLine())!=null) {
            sb.append(cadena.concat("\n"));
        }
        b.close();
        return sb.toString();
    }
	
	/**
	 * OBTENER EL PRIMER PARAMETRO DEVUELTO POR UNA QUERY
	 * @param code
	 * @param sql
	 * @param entityManager
	 * @return
	 */
	public TgeneParameters obtenerParametroSQL(String code, StringBuilder sql, EntityManager entityManager) {
		// sql must declare the named parameters :code and :companycode; company is fixed at 1, and
		// an empty result makes get(0) throw IndexOutOfBoundsException.
		List<TgeneParameters> lstPath = entityManager.createQuery(sql.toString(), TgeneParameters.class).setParameter("code",
				code).setParameter("companycode", 1).getResultList();
		return lstPath.get(0);
	}
	
	/**
	 * OBTENER EL PARAMETRO A PARTIR DEL CODIGO USANDO EL FIND DE LA ENTIDAD
	 * @param code
	 * @param entityManager
	 * @return
	 * @throws Exception
	 */
	public TgeneParameters obtenerParametro(String code, EntityManager entityManager) throws Exception {
		// Looks the parameter up by primary key, with company fixed at 1.
		return TgeneParameters.find(entityManager, new TgeneParametersKey(code, 1));
	}

	/**
	 * Fires at second 0 of minutes 1, 10, 20, 30, 40 and 50 of every hour. persistent = false
	 * means missed firings are not replayed after a restart.
	 */
	@Schedule(hour = "*", second = "0", minute = "1,10,20,30,40,50", persistent = false)
	public void generarXMLs() {
		String folderPath = null; 
		EntityManager entityManager = null;
		try {
			entityManager = emf.createEntityManager();
			
			TgeneParameters ejecucion = obtenerParametro("PATHFACTURASXML", entityManager);
			// A numeric value of zero acts as an off switch. The thrown exception goes to the
			// outer catch, so no folder or file is created.
			if(ejecucion.getNumbervalue().compareTo(BigDecimal.ZERO) == 0) {
				throw new Exception(new Date().toString().concat(": Ejecucion de la facturacion desactivada"));
			}
			
			TgeneParameters tParameter = obtenerParametro("PATHFACTURASXML", entityManager);
			folderPath = tParameter.getTextvalue();
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HHmmss");
			// The output folder is the parameter's text followed by a dd-MM-yyyy_HHmmss timestamp
			// and "/". Each run therefore writes into a new folder, and the parameter text needs
			// its own trailing separator.
			String fechaActual = sdf.format(Calendar.getInstance().getTime()).replace(" ", "_");
			folderPath = folderPath.concat(fechaActual).concat("/");
			TgeneParameters rucComaco = obtenerParametro("RUCCOMACO", entityManager);
			TgeneParameters custodio = obtenerParametro("CUSTODIOSFACTURA", entityManager);
			
			// Candidate requests: procedure status 'APB' with a positive amount to pay, capped at
			// 105 rows per run; the person join keeps only records valid to 2999-12-31.
			StringBuilder strSolicitud = new StringBuilder("SELECT t.CSOLICITUD, t.NUMEROSOLICITUD, p.PERSONCODE FROM TARMSOLICITUD t\n"
					+ "LEFT JOIN TARMSOLICITUDTRAMITE t2 \n"
					+ "ON t.CSOLICITUD = t2.CSOLICITUD \n"
					+ "LEFT JOIN TCUSTPERSONDETAIL p \n"
					+ "ON t.PERSONCODE = p.PERSONCODE \n"
					+ "AND p.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD') \n"
					+ "WHERE t2.ESTADOTRAMITE = 'APB' and\n"
					+ "t2.valorapagar is not null and t2.valorapagar > 0\n"
					+ "limit 105 \n");
			List<Object[]> lstSolicitudesPersona = entityManager.createNativeQuery(strSolicitud.toString()).getResultList();
						
			Integer perCodigo = null;
			String cSolicitud = null;
			// These find the lowest current address number for phone type '1' and address type
			// '3'. Their results narrow the phone and mail joins below, so each person contributes
			// one phone and one mail.
			StringBuilder queryAddNumTel = new StringBuilder("SELECT MIN(pho.ADDRESSNUMBER) AS menor FROM TCUSTPERSONPHONE pho \n"
					+ "WHERE pho.PHONETYPECATALOG = :phonetype \n"
					+ "AND pho.PERSONCODE = :pcode \n"
					+ "AND pho.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD')");
			StringBuilder queryAddNumAddres = new StringBuilder("SELECT MIN(t.ADDRESSNUMBER) FROM TCUSTPERSONADDRESS t WHERE t.ADDRESSTYPECATALOG = :type\n"
					+ "AND t.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD')\n"
					+ "AND t.PERSONCODE = :pcode");
			Integer minAddTel = null, minadddir = null;
			BigDecimal addNumTel = null, addNumDir = null;
			String pTel = "\n", ddir = "\n";
			
			// mkdirs creates any missing parent folders; its result is not checked, so a failure
			// shows up later when the XML is written.
			File carpetaBase = new File(folderPath);
			carpetaBase.mkdirs();
			
			Query q = null;
			// now() stamps the registration time in the database; the row stores both the file
			// path and the full XML text.
			StringBuilder insertAuditoria = new StringBuilder("INSERT INTO TARMINVOICEHISTORY\n"
					+ "(USERCODE, REGISTRATIONDATE, CSOLICITUD, SOLICITUDNUMBER, TRAMITENUMBER, PATHFILE, CONTENTFILE)\n"
					+ "VALUES (:usercode, now(), :csolicitud, :solicitudnumber, :tramitenumber, :pathfile, :content)");
			
			String pathFactura = null;

			// Rows whose person code is null are skipped without any output.
			for(Object[] solicitudesPers : lstSolicitudesPersona) {
				cSolicitud = solicitudesPers[0].toString();
				if(solicitudesPers[2] != null) {
					perCodigo = Integer.parseInt(solicitudesPers[2].toString());
					// The join fragments are reset for each person so one person's phone or
					// address filter does not carry into the next query.
					pTel = "\n";
					ddir = "\n";
					
					addNumTel = (BigDecimal) entityManager.createNativeQuery(queryAddNumTel.toString())
							.setParameter("phonetype", "1")
							.setParameter("pcode", perCodigo)
							.getSingleResult();
					
					// A named parameter is added to the SQL only when a lowest number exists. The
					// same null checks later decide whether that parameter is bound, so the query
					// text and its bindings always match.
					if(addNumTel != null) {
						pTel = "AND ph.ADDRESSNUMBER = :teladdnum \n";
						minAddTel = addNumTel.intValue();
					}
							
					addNumDir = (BigDecimal) entityManager.createNativeQuery(queryAddNumAddres.toString())
							.setParameter("type", "3")
							.setParameter("pcode", perCodigo)
							.getSingleResult();
					
					if(addNumDir != null) {
						ddir = "AND pc.ADDRESSNUMBER=:diraddnum \n";
						minadddir = addNumDir.intValue();
					}
				
					// Column positions in this SELECT are the indexes that sacarFactura and the
					// loop below read, so adding or reordering columns shifts every facturaObj
					// index.
					StringBuilder strFacturas = new StringBuilder(""
					+ "SELECT s.CSOLICITUD, s.NUMEROSOLICITUD, st.ESTADOTRAMITE,\n"
					+ "s.CCENTROCONTROL, st.VALORTRAMITEARMAS,st.VALORCUSTODIOS, st.VALORAPAGAR,p.IDENTIFICATIONCATALOG, \n"
					+ "p.PERSONCODE,p.NAME, p.IDENTIFICATION,pd.ADDRESS AS DIRECCION,pc.ADDRESS AS CORREO, t.CTRAMITE,\n"
					+ "c.\"catalog\" AS AUTORIZACIONID, c.CATALOGCODE AS AUTORIZACIONCODE,c.DESCRIPTION AS AUTORIZACION, \n"
					+ "ca.\"catalog\" AS CATEGORIAID, ca.CATALOGCODE AS CATEGORIACODE, ca.DESCRIPTION AS CATEGORIA, \n"
					+ "ci.CITYCODE, ci.DESCRIPTION AS CIUDAD, ph.PHONENUMBER, t.SERVICIO, s.NUMEROCUSTODIOS, \n"
					+ "cc.PUNTOFACTURACION, s.NUMERODIASCUSTODIOS, cc.SECUENCIAFACTURACION \n"
					+ "FROM TARMSOLICITUDTRAMITE st \n"
					+ "LEFT JOIN TARMSOLICITUD s \n"
					+ "ON s.CSOLICITUD = st.CSOLICITUD \n"
					+ "LEFT JOIN TCUSTPERSONDETAIL p \n"
					+ "ON p.PERSONCODE = s.PERSONCODE\n"
					+ "AND p.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD') \n"
					+ "LEFT JOIN TCUSTPERSONADDRESS pc\n"
					+ "ON p.PERSONCODE = pc.PERSONCODE\n"
					+ "AND pc.ADDRESSTYPECATALOG = '3' \n"
					+ ddir
					+ "AND pc.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD') \n"
					+ "LEFT JOIN TCUSTPERSONADDRESS pd \n"
					+ "ON p.PERSONCODE = pd.PERSONCODE \n"
					+ "AND pd.ADDRESSTYPECATALOG = '1' \n"
					+ "AND pd.PRINCIPAL = 'Y' \n"
					+ "AND pd.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD') \n"
					+ "LEFT JOIN TARMTRAMITE t \n"
					+ "ON s.CTRAMITE = t.CTRAMITE \n"
					+ "LEFT JOIN TGENECATALOGDETAIL c \n"
					+ "ON t.TIPOAUTORIZACION  = c.\"catalog\" AND c.CATALOGCODE = 'TIPOAUTORIZACION'\n"
					+ "LEFT JOIN TGENECATALOGDETAIL ca\n"
					+ "ON t.CATEGORIA = ca.\"catalog\" AND ca.CATALOGCODE = 'CATEGORIA'\n"
					+ "LEFT JOIN TGENECITY ci\n"
					+ "ON pd.CITYCODE = ci.CITYCODE\n"
					+ "LEFT JOIN TCUSTPERSONPHONE ph \n"
					+ "ON p.PERSONCODE = ph.PERSONCODE AND ph.PHONETYPECATALOG = '1'\n "
					+ pTel
					+ "AND ph.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD') \n"
					+ "LEFT JOIN TARMCENTROCONTROL cc ON \n"
					+ "cc.CCENTROCONTROL = s.CCENTROCONTROL \n"
					+ "AND cc.DATETO = TO_DATE('2999-12-31','YYYY-MM-DD') \n"
					+ "WHERE \n"
					+ "s.CSOLICITUD = :csolicitud ");

					q = entityManager.createNativeQuery(strFacturas.toString())
							.setParameter("csolicitud", cSolicitud);
					if(addNumDir != null) {
						q.setParameter("diraddnum", minadddir);
					}
					if(addNumTel != null) {
						q.setParameter("teladdnum", minAddTel);
					}
					List<Object[]> lstFacturas = q.getResultList();
					
					String numeroSec = null;
					String formato = "%09d";
					Integer secFacturacion = null;
					StringBuilder updateSecuencia = new StringBuilder("UPDATE TARMCENTROCONTROL SET SECUENCIAFACTURACION=:numero WHERE CCENTROCONTROL=:ccentro AND DATETO = TO_DATE('2999-12-31','YYYY-MM-DD') ");
					String codigoCentro = null;

					// Each result row yields its own XML file and audit row; extra matching join
					// rows for the same request produce more invoices.
					for(Object[] factura : lstFacturas) {
						
						codigoCentro = factura[3].toString();
						// Column 27 is the control centre's current sequence. It is zero-padded to
						// nine digits (57 becomes "000000057") and used as this invoice's number.
						secFacturacion = Integer.parseInt(factura[27].toString());

						numeroSec = String.format(formato, secFacturacion);
						
						// The XML is written before the sequence is advanced, so if writing fails,
						// the exception ends the whole run and the sequence is left unchanged.
						pathFactura = sacarFactura(factura,rucComaco.getTextvalue(), numeroSec, carpetaBase, custodio);
						
						// The next number is stored on the control centre's current record (DATETO
						// 2999-12-31), so the following run starts from it.
						secFacturacion += 1;
						
						//actualizar la secuencia de facturacion del centro de control
							q = entityManager.createNativeQuery(updateSecuencia.toString())
									.setParameter("numero", secFacturacion)
									.setParameter("ccentro", codigoCentro);
							q.executeUpdate();
							
						//guardar auditoria
						try {
							// The file just written is read back and stored as content; the
							// procedure number is passed as null. A failed audit insert is only
							// printed, and the loop continues with the next row.
							guardarAuditoriaXML(q, entityManager, insertAuditoria.toString(), "BATCH", cSolicitud, factura[1] != null ? factura[1].toString() : null, 
									null, pathFactura, obtenerContenidoArchivo(pathFactura));
						}catch (Exception e) {
							System.out.println("Error al insertar auditoria de xml " + e.toString());
						}
					}
				}
			}
			
		} catch (Exception ex) {
			// Any other failure, including the disabled switch, ends the whole run here; items
			// already written and updated in this run stay as they are.
			System.out.println("Error de ejecucion de facturacion automatica >>>> " + ex.toString());
			ex.printStackTrace();
		} finally {
			// The EntityManager is closed even when the run fails, since a new one is opened on
			// each firing.
			if(entityManager != null) {
				entityManager.close();
			}
		}

	}
	
	/**
	 * The fila argument is replaced by the query result, so callers get nothing back through it.
	 * The result is MAX(ID)+1 when the table has rows, e.g. count 5 and max 12 give 13; otherwise
	 * the id passed in is returned unchanged.
	 */
	public int obtenerIdAuditoria(EntityManager entityManager, List<Object[]> fila, int id) {
		fila = entityManager.createNativeQuery("SELECT COUNT(t.ID) AS CANTIDAD,MAX(t.ID) AS MAXIMO FROM TARMINVOICEHISTORY t ")
				.getResultList();
		
		for(Object[] objects : fila) {
			if( Integer.parseInt(objects[0].toString()) > 0) {
				id = Integer.parseInt(objects[1].toString()) + 1;
			}
		}
		
		return id;
	}
	
	/**
	 * Binds all six named parameters of insertAuditoria and runs it as a native update. The q
	 * argument is reassigned locally, so the caller's Query is not changed.
	 */
	public void guardarAuditoriaXML(Query q, EntityManager entityManager, String insertAuditoria, String usercode, String csolicitud, 
			String solicitudnumber, String tramitenumber, String pathfile, String content) {
		//Queries
		q = entityManager.createNativeQuery(insertAuditoria)
				.setParameter("usercode", usercode)
				.setParameter("csolicitud", csolicitud)
				.setParameter("solicitudnumber", solicitudnumber)
				.setParameter("tramitenumber", tramitenumber)
				.setParameter("pathfile", pathfile)
				.setParameter("content", content);
		q.executeUpdate();
	}
}
