/*
 * Pairs a nombre text with a valor text; the Item classes here keep lists of these pairs.
 */
package alritro;

public class InfoAdicional {
	private String nombre;
	private String valor;
	public String getnombre()
	{
	   return this.nombre;
	}

	public String getvalor()
	{
	   return this.valor;
	}

	public void setnombre(String nombre)
	{
	   this.nombre = nombre;
	}

	public void setvalor(String valor)
	{
	   this.valor = valor;
	}
}
