/*
 * Deploys ScheduleXMLSolicitud in an embedded container and checks its invoice XML generation
 * against seeded rows. Before each test, PATHFACTURASXML is pointed at a fresh temporary folder
 * and switched on. Person 900 with address and phone, control centre CT at sequence 41, and
 * requests T1 to T3 are reinserted. Tests run generarXMLs, then read the folder, the sequence and
 * TARMINVOICEHISTORY back through plain JDBC.
 */
package com.fp.armas.rules.query.solicitud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.embeddable.EJBContainer;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * ScheduleXMLSolicitud desplegado en el contenedor embebido, sobre PostgreSQL con schema.sql.
 */
public class ScheduleXMLSolicitudTest {
	private static EJBContainer container;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@EJB
	private ScheduleXMLSolicitud schedule;

	@Resource(name = "armasDS")
	private DataSource dataSource;

	@PersistenceContext(unitName = "local1")
	private EntityManager entityManager;

	@BeforeClass
	public static void iniciar() {
		container = EJBContainer.createEJBContainer();
	}

	@AfterClass
	public static void terminar() {
		container.close();
	}

	@Before
	public void prepararDatos() throws Exception {
		// Bound on every test because JUnit builds a new instance each time, and only the bound
		// one gets injected.
		container.getContext().bind("inject", this);
		// Deletes come before inserts so reruns do not clash. NUMBERVALUE 1 switches generation
		// on. T1 and T2 are in state APB and T3 in REG. Only T1 has values in its last two request
		// columns, and its invoice is expected to gain a second, custody detail.
		ejecutar("DELETE FROM TARMINVOICEHISTORY WHERE CSOLICITUD LIKE 'T%'", "DELETE FROM TARMSOLICITUD WHERE CSOLICITUD LIKE 'T%'",
				"DELETE FROM TARMSOLICITUDTRAMITE WHERE CSOLICITUD LIKE 'T%'", "DELETE FROM TCUSTPERSONDETAIL WHERE PERSONCODE IN (900, 901)",
				"DELETE FROM TCUSTPERSONADDRESS WHERE PERSONCODE = 900", "DELETE FROM TCUSTPERSONPHONE WHERE PERSONCODE = 900",
				"DELETE FROM TARMTRAMITE WHERE CTRAMITE = 900", "DELETE FROM TARMCENTROCONTROL WHERE CCENTROCONTROL = 'CT'",
				"UPDATE TGENEPARAMETERS SET TEXTVALUE = '" + carpeta.getRoot() + "/', NUMBERVALUE = 1 WHERE CODE = 'PATHFACTURASXML'",
				"INSERT INTO TCUSTPERSONDETAIL VALUES (900, '2999-12-31', 'CED', 'JUAN PEREZ', '1710000001')",
				"INSERT INTO TCUSTPERSONADDRESS VALUES (900, 1, '2999-12-31', '3', 'N', 'juan@correo.ec, otro@correo.ec', NULL)",
				"INSERT INTO TCUSTPERSONPHONE VALUES (900, 1, '2999-12-31', '1', '02-2345678')",
				"INSERT INTO TARMTRAMITE VALUES (900, NULL, NULL, 'ARM01-Permiso de tenencia')",
				"INSERT INTO TARMCENTROCONTROL VALUES ('CT', '2999-12-31', '001-002', 41)",
				"INSERT INTO TARMSOLICITUD VALUES ('T1', 'SOL-T1', 900, 'CT', 900, 2, 3), ('T2', 'SOL-T2', 900, 'CT', 900, NULL, NULL), "
						+ "('T3', 'SOL-T3', 900, 'CT', 900, NULL, NULL)",
				"INSERT INTO TARMSOLICITUDTRAMITE VALUES ('T1', 'APB', 30, 20, 50), ('T2', 'APB', 30, 0, 30), ('T3', 'REG', 30, 0, 30)");
	}

	private void ejecutar(String... sentencias) throws Exception {
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
			for (String sentencia : sentencias) {
				s.execute(sentencia);
			}
		}
	}

	private Object valor(String consulta) throws Exception {
		// Reads only column 1 of the first row, so callers pass single-value queries.
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(consulta)) {
			r.next();
			return r.getObject(1);
		}
	}

	private String texto(Document factura, String elemento, int indice) {
		return factura.getElementsByTagName(elemento).item(indice).getTextContent();
	}

	@Test
	public void generaUnXMLPorSolicitudAprobada() throws Exception {
		schedule.generarXMLs();

		File[] carpetas = carpeta.getRoot().listFiles();
		// All invoices of one run land in a single subfolder of the configured path.
		assertEquals(1, carpetas.length);
		String[] archivos = carpetas[0].list();
		Arrays.sort(archivos);
		// Only the APB requests give files, named after their SOL- numbers; REG request T3 gives
		// none.
		assertArrayEquals(new String[] { "SOL-T1.xml", "SOL-T2.xml" }, archivos);
		// The sequence is 41 before and 43 after two invoices, so each invoice takes one number.
		assertEquals(43, valor("SELECT SECUENCIAFACTURACION FROM TARMCENTROCONTROL WHERE CCENTROCONTROL = 'CT'"));

		String[] secuencias = new String[2];
		for (int i = 0; i < 2; i++) {
			File archivo = new File(carpetas[0], archivos[i]);
			Document factura = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(archivo);
			secuencias[i] = texto(factura, "secuencia", 0);
			// The serie is the centre's 001-002 without the dash. Only the first address of the
			// comma list is kept, and the phone 02-2345678 loses its prefix and dash.
			assertEquals("001002", texto(factura, "serie", 0));
			assertEquals("juan@correo.ec", texto(factura, "campoAdicional", 0));
			assertEquals("2345678", texto(factura, "campoAdicional", 1));
			assertEquals(i == 0 ? 2 : 1, factura.getElementsByTagName("detalle").getLength());
			// The history row, found by absolute file path and request, must store what
			// obtenerContenidoArchivo reads from the file.
			assertEquals(schedule.obtenerContenidoArchivo(archivo.getPath()), valor("SELECT CONTENTFILE FROM TARMINVOICEHISTORY WHERE PATHFILE = '"
					+ archivo.getAbsolutePath() + "' AND CSOLICITUD = 'T" + (i + 1) + "'"));
			if (i == 0) {
				assertEquals("Servicio de custodia de armas por 3 dias", texto(factura, "descripcion", 1));
				assertEquals("10.0", texto(factura, "precioUnitario", 1));
			}
		}
		// Sorted so the check doesn't depend on which request got which number; numbers are
		// zero-padded to nine digits.
		Arrays.sort(secuencias);
		assertArrayEquals(new String[] { "000000041", "000000042" }, secuencias);
		assertEquals(2L, valor("SELECT COUNT(*) FROM TARMINVOICEHISTORY WHERE CSOLICITUD LIKE 'T%'"));
	}

	private Document facturaGuardada(String cSolicitud) throws Exception {
		// Takes the newest history row by highest ID, since a request still in APB is invoiced
		// again on each run.
		String contenido = (String) valor("SELECT CONTENTFILE FROM TARMINVOICEHISTORY WHERE CSOLICITUD = '" + cSolicitud + "' ORDER BY ID DESC LIMIT 1");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(contenido)));
	}

	@Test
	public void generaLaFacturaDeUnaPersonaSinCorreoNiTelefono() throws Exception {
		ejecutar("UPDATE TARMSOLICITUDTRAMITE SET ESTADOTRAMITE = 'REG' WHERE CSOLICITUD IN ('T1', 'T2')",
				"INSERT INTO TCUSTPERSONDETAIL VALUES (901, '2999-12-31', 'CED', 'ANA LOPEZ', '1710000002')",
				"INSERT INTO TARMSOLICITUD VALUES ('T4', 'SOL-T4', 901, 'CT', 900, NULL, NULL)",
				"INSERT INTO TARMSOLICITUDTRAMITE VALUES ('T4', 'APB', 30, 0, 30)");
		schedule.generarXMLs();
		// Person 901 has no address or phone, yet the first campoAdicional is present and empty.
		assertEquals("", texto(facturaGuardada("T4"), "campoAdicional", 0));

		// y tras una persona que si los tiene
		ejecutar("UPDATE TARMSOLICITUDTRAMITE SET ESTADOTRAMITE = 'APB' WHERE CSOLICITUD = 'T1'",
				"INSERT INTO TARMSOLICITUD VALUES ('T5', 'SOL-T5', 901, 'CT', 900, NULL, NULL)",
				"INSERT INTO TARMSOLICITUDTRAMITE VALUES ('T5', 'APB', 30, 0, 30)");
		// Now T1, T4 and T5 are APB. T5's phone must be empty and T1's must be 2345678, so each
		// invoice shows only its own person's phone.
		schedule.generarXMLs();
		// 1 row from the first run (T4) plus 3 from this one (T1, T4, T5) gives 4.
		assertEquals(4L, valor("SELECT COUNT(*) FROM TARMINVOICEHISTORY WHERE CSOLICITUD LIKE 'T%'"));
		assertEquals("", texto(facturaGuardada("T5"), "campoAdicional", 1));
		assertEquals("2345678", texto(facturaGuardada("T1"), "campoAdicional", 1));
	}

	@Test
	public void noGeneraNadaConLaFacturacionDesactivada() throws Exception {
		// NUMBERVALUE 0 turns generation off: the folder stays empty and the sequence stays at 41.
		ejecutar("UPDATE TGENEPARAMETERS SET NUMBERVALUE = 0 WHERE CODE = 'PATHFACTURASXML'");
		schedule.generarXMLs();

		assertEquals(0, carpeta.getRoot().list().length);
		assertEquals(41, valor("SELECT SECUENCIAFACTURACION FROM TARMCENTROCONTROL WHERE CCENTROCONTROL = 'CT'"));
	}

	@Test
	public void obtieneParametrosYSiguienteIdDeAuditoria() throws Exception {
		// These parameters come from the schema's seed data, not from prepararDatos.
		assertEquals("1760000000001", schedule.obtenerParametro("RUCCOMACO", entityManager).getTextvalue());
		// The %d here is what becomes 3 in T1's custody description.
		assertEquals("Servicio de custodia de armas por %d dias", schedule.obtenerParametroSQL("CUSTODIOSFACTURA",
				new StringBuilder("SELECT t FROM TgeneParameters t WHERE t.pk.code = :code AND t.pk.companycode = :companycode"), entityManager).getTextvalue());

		// The extra row makes MAX(ID) non-null; obtenerIdAuditoria must return one past it.
		ejecutar("INSERT INTO TARMINVOICEHISTORY (USERCODE, CSOLICITUD) VALUES ('PRUEBA', 'T1')");
		assertEquals(((Number) valor("SELECT MAX(ID) FROM TARMINVOICEHISTORY")).intValue() + 1, schedule.obtenerIdAuditoria(entityManager, null, 1));
	}
}
