/*
 * Declares an empty adapter class with no fields or methods.
 */
package com.alnoro.caraffinity.adapters;

public class CarBrandAdapter
{
}
