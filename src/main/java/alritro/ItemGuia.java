/*
 * Holds one item's codigoPrincipal, codigoAuxiliar, cantidad, descripcion and detAdicional as
 * text, plus lists of InfoAdicional and FormaPago entries, with a getter and setter per field.
 */
package alritro;

import java.util.List;

public class ItemGuia {
	private String codigoPrincipal;
	private String codigoAuxiliar;
	private String cantidad;
	private String descripcion;
	/**
	 * detAdicional is a single string kept apart from the infoAdicional list; the two are never
	 * merged or compared here.
	 */
	private String detAdicional;
	private List<InfoAdicional> infoAdicional;
	private List<FormaPago> formaPago;


	public List<FormaPago> getformaPago() {
		return formaPago;
	}

	/**
	 * Stores the given list reference as is, including null, so the getter returns that same list.
	 */
	public void setformaPago(List<FormaPago> formaPago) {
		this.formaPago = formaPago;
	}

	public String getdetAdicional()
	{
	    return this.detAdicional;
	} 

	public void setdetAdicional(String detAdicional)
	{
	    this.detAdicional = detAdicional;
	} 

	public String getdescripcion()
	{
	    return this.descripcion;
	} 

	public void setdescripcion(String descripcion)
	{
	    this.descripcion = descripcion;
	} 

	public String getcantidad()
	{
	    return this.cantidad;
	} 

	public void setcantidad(String cantidad)
	{
	    this.cantidad = cantidad;
	} 

	public List<InfoAdicional> getinfoAdicional()
	{
	    return this.infoAdicional;
	} 

	public void setinfoAdicional(List<InfoAdicional> infoAdicional)
	{
	    this.infoAdicional = infoAdicional;
	} 

	public String getcodigoAuxiliar()
	{
	    return this.codigoAuxiliar;
	} 

	public void setcodigoAuxiliar(String codigoAuxiliar)
	{
	    this.codigoAuxiliar = codigoAuxiliar;
	} 

	public String getcodigoPrincipal()
	{
	    return this.codigoPrincipal;
	} 

	public void setcodigoPrincipal(String codigoPrincipal)
	{
	    this.codigoPrincipal = codigoPrincipal;
	} 
}
