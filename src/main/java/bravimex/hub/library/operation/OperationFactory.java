/*
 * Builds each library operation through the same steps: construct it with its inputs, set the id
 * the caller gives, inject its fields from the application object graph, then call postConstruct.
 * Each overload without an id passes null, and OperationManager.registerOperation gives a
 * generated id to any operation it registers while its id is null. The Subscribe, RegisterReceipt,
 * SectionDownload, SectionUpdate, PartDownload, FolioParse and ArticleParse methods never call
 * setId. Folio downloads, updates and archives, and section downloads and updates, get their folio
 * or section only after postConstruct.
 */
package bravimex.hub.library.operation;

import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.FolioPart;
import bravimex.hub.model.Orientation;
import bravimex.hub.model.Section;
import bravimex.hub.purchasing.PurchasingActivity;
import bravimex.hub.purchasing.PurchasingService;
import bravimex.hub.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to create injected Operations of all types
 */
@Singleton
public class OperationFactory {
    /**
     * Set by the inject adapter's injectMembers, and every create method injects through it, so a
     * factory made with new and never injected throws a NullPointerException on its first create
     * call.
     */
    @Inject
    ObjectGraph _applicationGraph;
    
    @Inject
    public OperationFactory()
    {}
    
    public LibraryUpdate createUpdate(String id, LibraryModel model)
    {
        // In every method here injection comes before postConstruct, so injected fields are
        // already set when postConstruct runs.
        LibraryUpdate result = new LibraryUpdate(model);
        result.setId(id);
        
        _applicationGraph.inject(result);
        
        result.postConstruct();
        
        return result;
    }
    
    public GetFolioInfo createGetFolioInfo(String id, String folioId, LibraryModel model)
    {
        GetFolioInfo result = new GetFolioInfo(model, folioId);
        result.setId(id);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        
        return result;
    }
    
    public LibraryUpdate createUpdate(LibraryModel model)
    {
        // The null id stays null until something assigns one, such as
        // OperationManager.registerOperation when the operation is registered.
        return createUpdate(null, model);
    }

    public SignIn createSignIn(String id, String user, String password, String token)
    {
        // User, password and token go to SignIn unchanged, and this factory does not check any of
        // them for null.
        SignIn result = new SignIn(user, password, token);
        result.setId(id);
        _applicationGraph.inject(result);
        result.postConstruct();
        
        return result;
    }
    
    public SignIn createSignIn(String user, String password, String token)
    {
        return createSignIn(null, user, password, token);
    }
    
    public SignOut createSignOut(String id)
    {
        SignOut result = new SignOut();
        result.setId(id);
        _applicationGraph.inject(result);
        result.postConstruct();

        return result;
    }
    
    public SignOut createSignOut()
    {
        return createSignOut(null);
    }
    
    public Subscribe createSubscribe(LibraryModel model, String location, PurchasingService.PurchaseResponse response)
    {
        // There is no setId call, so the operation keeps whatever id its own construction leaves
        // it.
        Subscribe result = new Subscribe(model, location, response);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    public FolioDownload createFolioDownload(String id, Folio _folio)
    {
        FolioDownload result = new FolioDownload();
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();
        
        // The folio is attached only after postConstruct, so whatever postConstruct does runs
        // before this operation has a folio. Moving this call changes what postConstruct can see.
        result.setFolio(_folio);
        return result;
    }
    
    public FolioDownload createFolioDownload(Folio _folio)
    {
        return createFolioDownload(null, _folio);
    }
    
    public FolioUpdate createFolioUpdate(Folio _folio)
    {
        return createFolioUpdate(null, _folio);
    }
    
    public FolioUpdate createFolioUpdate(String id, Folio _folio)
    {
        FolioUpdate result = new FolioUpdate();
        result.setId(id);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        
        // Same order as the download: setFolio comes after postConstruct.
        result.setFolio(_folio);
        return result;
    }
    
    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity)
    {
        return createFolioPurchase(null, folio, activity);       
    }
    
    public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity activity)
    {
        FolioPurchase result = new FolioPurchase(folio, activity);
        result.setId(id);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        
        return result;
    }
    
    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt)
    {
        // The folio goes to the constructor because RegisterReceipt's postConstruct reads it to
        // make the folio the operation's owner.
        RegisterReceipt result = new RegisterReceipt(folio, receipt);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    
    public FolioArchive createFolioArchive(Folio folio)
    {
        return createFolioArchive(null, folio);
    }
    
    public FolioArchive createFolioArchive(String id, Folio folio)
    {
        FolioArchive result = new FolioArchive();
        result.setId(id);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        
        result.setFolio(folio);
        return result;
    }
    
    public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int width, int height)
    {
        // Orientation, width and height reach the preview as given, and no range check is made on
        // the size here.
        LoadPreview result = new LoadPreview(folio, orientation, width, height);
        result.setId(id);

        _applicationGraph.inject(result);
        result.postConstruct();
        
        return result;
    }
    
    public ViewFolio createViewFolio(String id, Folio folio)
    {
        ViewFolio result = new ViewFolio(folio);
        result.setId(id);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        
        return result;
    }
    
    public SectionDownload createSectionDownload(Section section)
    {
        SectionDownload result = new SectionDownload();

        _applicationGraph.inject(result);
        result.postConstruct();
        
        // As with the folio operations, the section is attached after postConstruct has run.
        result.setSection(section);
        return result;
    }
    
    public SectionUpdate createSectionUpdate(Section _section)
    {
        SectionUpdate result = new SectionUpdate();
        
        _applicationGraph.inject(result);
        result.postConstruct();
        
        result.setSection(_section);
        return result;
    }
    
    public PartDownload createPartDownload(FolioPart<?> part)
    {
        // The part goes to the constructor, so it is already present when postConstruct runs.
        PartDownload result = new PartDownload(part);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    
    /**
     * The current article index is passed to FolioParse unchanged.
     */
    public FolioParse createFolioParse(Folio folio, int currentArticleIndex)
    {
        // Folio and index are given at construction, so both are set before injection and
        // postConstruct.
        FolioParse result = new FolioParse(folio, currentArticleIndex);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
    
    public ArticleParse createArticleParse(Article article, boolean isRightBinding)
    {
        // isRightBinding reaches ArticleParse exactly as the caller passes it.
        ArticleParse result = new ArticleParse(article, isRightBinding);
        
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }
}
