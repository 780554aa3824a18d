/*
 * Holds a descripcion, a precioTotalSinImpuesto and lists of InfoAdicional and FormaPago entries,
 * with a getter and setter for each and no checks on any value.
 */
package alritro;

import java.util.List;

public class ItemDebito {
	private List<InfoAdicional> infoAdicional;
	private List<FormaPago> formaPago;
	/**
	 * Kept as text, so nothing here checks that it is numeric; any sum must parse it first.
	 */
	private String precioTotalSinImpuesto;
	private String descripcion;


	public List<FormaPago> getformaPago() {
		return formaPago;
	}

	public void setformaPago(List<FormaPago> formaPago) {
		this.formaPago = formaPago;
	}

	public String getdescripcion()
	{
	    return this.descripcion;
	} 

	public void setdescripcion(String descripcion)
	{
	    this.descripcion = descripcion;
	} 

	public String getprecioTotalSinImpuesto()
	{
	    return this.precioTotalSinImpuesto;
	} 

	public void setprecioTotalSinImpuesto(String precioTotalSinImpuesto)
	{
	    this.precioTotalSinImpuesto = precioTotalSinImpuesto;
	} 

	public List<InfoAdicional> getinfoAdicional()
	{
	    return this.infoAdicional;
	} 

	public void setinfoAdicional(List<InfoAdicional> infoAdicional)
	{
	    this.infoAdicional = infoAdicional;
	} 
}
