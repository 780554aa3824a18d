/*
 * Holds one line's codes, cantidad, prices, descuento and descripcion as text, plus lists of
 * InfoAdicional and FormaPago entries; each field has a getter and setter that store or return it
 * unchanged.
 */
package alritro;

import java.util.List;

public class ItemFactura  {
	private String codigoPrincipal;
	private String codigoAuxiliar;
	private List<InfoAdicional> infoAdicional;
	private List<FormaPago> formaPago;
	/**
	 * cantidad, precioTotalSinImpuesto, precioUnitario and descuento are all plain strings; this
	 * class never computes one from the others, so a stored total need not equal cantidad times
	 * precioUnitario less descuento.
	 */
	private String cantidad;
	private String precioTotalSinImpuesto;
	private String precioUnitario;
	private String descripcion;
	private String descuento;

	public List<FormaPago> getformaPago() {
		return formaPago;
	}

	/**
	 * Stores the caller's list object itself, not a copy, so later changes to that list show
	 * through the getter.
	 */
	public void setformaPago(List<FormaPago> formaPago) {
		this.formaPago = formaPago;
	}


	public String getdescuento()
	{
	    return this.descuento;
	} 

	public void setdescuento(String descuento)
	{
	    this.descuento = descuento;
	} 

	public String getdescripcion()
	{
	    return this.descripcion;
	} 

	public void setdescripcion(String descripcion)
	{
	    this.descripcion = descripcion;
	} 

	public String getprecioUnitario()
	{
	    return this.precioUnitario;
	} 

	public void setprecioUnitario(String precioUnitario)
	{
	    this.precioUnitario = precioUnitario;
	} 

	public String getprecioTotalSinImpuesto()
	{
	    return this.precioTotalSinImpuesto;
	} 

	public void setprecioTotalSinImpuesto(String precioTotalSinImpuesto)
	{
	    this.precioTotalSinImpuesto = precioTotalSinImpuesto;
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
