/*
 * Holds one entry's comprobante, numero, fecEmision, ejercicioFiscal, baseImponible, impuesto,
 * porcentajeRetencion and precioUnitario as strings, plus a list of InfoAdicional entries, each
 * with a getter and setter.
 */
package alritro;

import java.util.List;

public class ItemRetencion {
	private String comprobante;
	private String numero;
	private List<InfoAdicional> infoAdicional;
	/**
	 * fecEmision and ejercicioFiscal are free text; no date format or range is enforced, so an
	 * empty or malformed value is stored as given.
	 */
	private String fecEmision;
	private String ejercicioFiscal;
	/**
	 * baseImponible and porcentajeRetencion are not combined here; any derived amount must be
	 * computed by the caller after parsing both strings.
	 */
	private String baseImponible;
	private String impuesto;
	private String porcentajeRetencion;
	private String precioUnitario;

	public String getcomprobante()
	{
	    return this.comprobante;
	} 

	public void setcomprobante(String comprobante)
	{
	    this.comprobante = comprobante;
	} 

	public String getnumero()
	{
	    return this.numero;
	} 

	public void setnumero(String numero)
	{
	    this.numero = numero;
	} 

	public String getfecEmision()
	{
	    return this.fecEmision;
	} 

	public void setfecEmision(String fecEmision)
	{
	    this.fecEmision = fecEmision;
	} 

	public String getejercicioFiscal()
	{
	    return this.ejercicioFiscal;
	} 

	public void setejercicioFiscal(String ejercicioFiscal)
	{
	    this.ejercicioFiscal = ejercicioFiscal;
	} 

	public String getbaseImponible()
	{
	    return this.baseImponible;
	} 

	public void setbaseImponible(String baseImponible)
	{
	    this.baseImponible = baseImponible;
	} 

	public String getimpuesto()
	{
	    return this.impuesto;
	} 

	public void setimpuesto(String impuesto)
	{
	    this.impuesto = impuesto;
	} 

	public String getporcentajeRetencion()
	{
	    return this.porcentajeRetencion;
	} 

	public void setporcentajeRetencion(String porcentajeRetencion)
	{
	    this.porcentajeRetencion = porcentajeRetencion;
	} 

	public String getprecioUnitario()
	{
	    return this.precioUnitario;
	} 

	public void setprecioUnitario(String precioUnitario)
	{
	    this.precioUnitario = precioUnitario;
	} 

	public List<InfoAdicional> getinfoAdicional()
	{
	    return this.infoAdicional;
	} 

	/**
	 * Keeps the caller's list itself; a null argument leaves the getter returning null.
	 */
	public void setinfoAdicional(List<InfoAdicional> infoAdicional)
	{
	    this.infoAdicional = infoAdicional;
	} 
}
