/*
 * Operation that registers a purchase receipt with the entitlement service, then records on the
 * folio which kind of entitlement it holds. The factory constructs it with a folio and a receipt,
 * injects the service, then calls postConstruct, which makes the folio its owner. doWork picks
 * subscription registration or per-folio registration from the receipt type, then updates the
 * folio. It persists the folio and logs any database error without rethrowing it.
 */
package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.model.Folio;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.purchasing.Product;
import bravimex.hub.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Operation for registering the receipt with the user entitlement service
 */
public class RegisterReceipt extends Operation<Void> {

    
    private Folio _folio;
    
    @Inject
    EntitlementService _entitlementService;
    private Receipt _receipt;

    protected RegisterReceipt(Folio _folio, Receipt _receipt) {
        super(true);
        this._folio = _folio;
        this._receipt = _receipt;
    }
    
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        if (_receipt.type == Product.Type.SUBSCRIPTION)
        {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        }
        else
        {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }
        
        FolioDescriptor update = new FolioDescriptor();
        update.id = _folio.getId();
        // Only SUBSCRIPTION maps to "subscription"; every other product type records "receipt".
        update.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
        
        _folio.updateWith(_key, update);
        
        try
        {
            _folio.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }

}
